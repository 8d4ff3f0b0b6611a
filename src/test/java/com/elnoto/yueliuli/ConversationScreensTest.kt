/*
 * Opens the first dialogues pack in the full app and starts focused practice. It checks that
 * text-to-speech reads the first group of lines in order, and that the learn and favorite pills
 * act on the line left on screen and reach the progress store.
 */
package com.elnoto.yueliuli

import android.speech.tts.TextToSpeech
import com.elnoto.yueliuli.content.ContentAssetReader
import com.elnoto.yueliuli.content.ContentPackParser
import com.elnoto.yueliuli.content.ContentRepository
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.progress.ProgressStore
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h1400dp")
class ConversationScreensTest {
    @Before
    fun clear() = clearAppData()

    @Test
    fun autoPlaySpeaksEveryLineWithoutAudioInTurnThenStopsAndThePillsMarkTheShownLine() {
        // The shadow engine reports Hong Kong Chinese as available, so the app's speech can use
        // that language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-HK"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiDriver(activity)
        val pack = ContentRepository(ContentAssetReader(activity.assets), ContentPackParser())
            .loadInitialPacks().packs.first { it.kind == LearningPackKind.Dialogues }
        ui.waitFor("the study tab") { ui.shows("情景对话") }
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Initialisation is completed by hand, reporting success to the listener the app
        // registered.
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)
        ui.click("情景对话")
        ui.waitFor("the dialogues library") { ui.shows(pack.title) }
        ui.click(pack.title)
        ui.waitFor("the pack") { ui.shows("聚焦练习") }
        ui.click("聚焦练习")

        // Focused practice covers the leading run of items that share the first item's category.
        // With categories A, A, B it would be the first two.
        val lines = pack.items.takeWhile { it.category == pack.items.first().category }
        ui.waitFor("auto-play to end") { ui.shows("▷▷") }
        // The lists must be equal, so every line is spoken once, in pack order, and nothing else
        // is spoken.
        assertEquals(lines.map { it.primaryText }, voice.spokenTextList)

        ui.click("标记已学")
        ui.click("收藏")
        ui.waitFor("both pills to flip") { ui.shows("取消已学") && ui.shows("已收藏") }
        // Keys are the pack id and item id joined by a colon. After auto-play, the last line is
        // the one shown.
        val key = pack.id + ":" + lines.last().id
        val store = ProgressStore(activity)
        runBlocking {
            assertTrue(key in store.learnedItems.first())
            assertTrue(key in store.favoriteItems.first())
        }
    }
}
