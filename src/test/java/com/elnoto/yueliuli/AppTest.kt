package com.elnoto.yueliuli

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.content.ContentAssetReader
import com.elnoto.yueliuli.content.ContentPackParser
import com.elnoto.yueliuli.content.ContentRepository
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.AppDisplayLanguage
import com.elnoto.yueliuli.progress.storeData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Before
    fun clear() = clearAppData()

    @Test
    fun loadsTheShippedContentAndOpensAPackFromTheStudyTab() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val copy = AppCopy.forLanguage(AppDisplayLanguage.detectSystem())
        // The parser gets the UI's language, so pack titles match the ones the screen shows.
        val content = ContentRepository(ContentAssetReader(context.assets), ContentPackParser(copy.language.isEnglish)).loadInitialPacks()
        assertEquals(emptyList<String>(), content.errors)
        val pack = content.packs.first { it.kind == LearningPackKind.Phrases }
        // An item learned yesterday leaves today unstudied.
        runBlocking {
            // This writes through the app's own progress DataStore before the activity is built,
            // so the first screen reads this state.
            storeData("ProgressStoreKt", "getProgressDataStore").edit {
                // Learned entries are keyed "packId:itemId", the same form the other tests pass to
                // ProgressStore.setLearned.
                it[stringSetPreferencesKey("learned_items")] = setOf("${pack.id}:${pack.items[0].id}")
                // Days are whole UTC days since the epoch, so subtracting 1 gives yesterday. For
                // example, 1,641,600,000,000 ms / 86,400,000 = 19,000, and the store gets 18,999.
                it[longPreferencesKey("study_day")] = System.currentTimeMillis() / 86_400_000L - 1
            }
        }
        val ui = UiDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())

        // The "1" among the texts is the count of learned items.
        ui.waitFor("the study tab with one learned item") { ui.shows(copy.dailyQuote) && "1" in ui.texts() }
        assertTrue(ui.texts().toString(), ui.shows(copy.notStudiedToday) && !ui.shows(copy.checkedInToday))
        ui.click(copy.phrasesTitle)
        ui.waitFor("the phrases library") { ui.shows(pack.title) }
        ui.click(pack.title)
        // The phrases subtitle going away tells the pack's own page apart from the library.
        ui.waitFor("the pack's items") { pack.items.any { ui.shows(it.primaryText) } && !ui.shows(copy.phrasesSubtitle) }
    }
}
