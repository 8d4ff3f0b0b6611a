/*
 * Unit checks for screen helpers that run without composing anything. They cover how the learning
 * settings trim pronunciation text, and how library toggles and item views write to the progress
 * store. Each write is wrapped in settled, so the work it launches has finished before the store's
 * flows are read.
 */
package com.elnoto.yueliuli

import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.analytics.RemoteAnalytics
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Returns once the work the block launches in its scope has finished. */
private suspend fun settled(block: CoroutineScope.() -> Unit) = coroutineScope(block)

@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest {
    @Before
    fun clear() = clearAppData()

    @Test
    fun displayedPronunciationHidesJyutpingOrItsToneNumbers() {
        val settings = LocalLearningSettings()
        // Default settings show the Jyutping with its tone numbers, as stored.
        assertEquals("nei5 hou2", displayedPronunciation("nei5 hou2", settings))
        // The tone digits are dropped and the spacing between syllables is kept: nei5 hou2 becomes
        // nei hou.
        assertEquals("nei hou", displayedPronunciation("nei5 hou2", settings.copy(showToneNumbers = false)))
        // With Jyutping off as well, the result is an empty string.
        assertEquals("", displayedPronunciation("nei5 hou2", settings.copy(showJyutping = false, showToneNumbers = false)))
    }

    @Test
    fun libraryTogglesSetTheTargetStateAndViewsOnlyMoveProgressForward() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val store = ProgressStore(context)
        val analytics = RemoteAnalytics(context)
        val items = listOf("a", "b", "c").map { LearningItem(it, it, it, "", null, null) }
        // The progress keys below are this id and an item id joined by a colon, such as
        // cards-food:b.
        val pack = LearningPack("cards-food", LearningPackKind.Cards, "Food", null, null, "", items)

        // The Boolean is the target state: setting it twice keeps it, false clears it.
        settled { toggleLibraryLearned(this, analytics, store, pack, items[1], true) }
        // Setting the same target again still leaves a single entry.
        settled { toggleLibraryLearned(this, analytics, store, pack, items[1], true) }
        settled { toggleLibraryFavorite(this, analytics, store, pack, items[2], true) }
        assertEquals(setOf("cards-food:b"), store.learnedItems.first())
        assertEquals(setOf("cards-food:c"), store.favoriteItems.first())
        settled { toggleLibraryLearned(this, analytics, store, pack, items[1], false) }
        settled { toggleLibraryFavorite(this, analytics, store, pack, items[2], false) }
        assertEquals(emptySet<String>(), store.learnedItems.first())
        assertEquals(emptySet<String>(), store.favoriteItems.first())

        // A view stores the item's position in its pack; viewing an earlier item keeps it.
        settled { recordLibraryItemViewed(this, store, pack, items[2]) }
        settled { recordLibraryItemViewed(this, store, pack, items[0]) }
        // Viewing items[2] stores position 2, and the later view of position 0 does not lower it.
        assertEquals(mapOf("cards-food" to 2), store.progressIndices.first())
        // Two views of the same pack list it only once among the recent packs.
        assertEquals(listOf("cards-food"), store.recentPackIds.first())
    }
}
