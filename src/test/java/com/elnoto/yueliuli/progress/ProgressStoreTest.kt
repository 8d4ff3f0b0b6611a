package com.elnoto.yueliuli.progress

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's private DataStore delegate, reached by its compiled getter. */
@Suppress("UNCHECKED_CAST")
internal fun storeData(fileClass: String, getter: String): DataStore<Preferences> =
    Class.forName("com.elnoto.yueliuli.progress.$fileClass").getDeclaredMethod(getter, Context::class.java)
        .apply { isAccessible = true }
        .invoke(null, ApplicationProvider.getApplicationContext<Context>()) as DataStore<Preferences>

@RunWith(RobolectricTestRunner::class)
class ProgressStoreTest {
    private val data = storeData("ProgressStoreKt", "getProgressDataStore")
    private val store = ProgressStore(ApplicationProvider.getApplicationContext())

    @Before
    fun clear() = runBlocking<Unit> { data.edit { it.clear() } }

    @Test
    fun learnedAndFavoriteKeysAndRecentPacks() = runBlocking {
        store.setLearned("basics-tones:t1", true)
        store.setLearned("nopack", true)
        store.setLearned(":blank", true)
        store.setFavorite("cards-food:c2", true)
        assertEquals(setOf("basics-tones:t1", "nopack", ":blank"), store.learnedItems.first())
        assertEquals(setOf("cards-food:c2"), store.favoriteItems.first())
        // Only a "pack:item" key marks its pack as recent; favourites never do.
        assertEquals(listOf("basics-tones"), store.recentPackIds.first())
        assertTrue(store.studiedToday.first())

        store.setLearned("nopack", false)
        store.setFavorite("cards-food:c2", false)
        assertEquals(setOf("basics-tones:t1", ":blank"), store.learnedItems.first())
        assertEquals(emptySet<String>(), store.favoriteItems.first())
    }

    @Test
    fun progressIndexOnlyMovesForwardAndBumpsRecentPacks() = runBlocking {
        store.updateProgressIndex("a", 3)
        store.updateProgressIndex("b", 0)
        store.updateProgressIndex("a", 1)
        store.updateProgressIndex(" ", 5)
        assertEquals(mapOf("a" to 3, "b" to 0), store.progressIndices.first())
        assertEquals(listOf("a", "b"), store.recentPackIds.first())
    }

    @Test
    fun translationUsageCountsPerDay() = runBlocking {
        store.recordTranslationUsage()
        store.recordTranslationUsage()
        val usage = store.translationUsage.first()
        assertEquals(2, usage.count)
        assertEquals(1, usage.remaining)

        // A count stored on an earlier day reads as 0 and restarts at 1.
        val yesterday = System.currentTimeMillis() / 86_400_000L - 1
        data.edit { it[longPreferencesKey("translation_usage_day")] = yesterday }
        assertEquals(0, store.translationUsage.first().count)
        store.recordTranslationUsage()
        assertEquals(1, store.translationUsage.first().count)
    }
}
