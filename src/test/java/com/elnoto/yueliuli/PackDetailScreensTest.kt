/*
 * Composes single pack screens directly in a bare ComponentActivity and drives them through
 * Compose semantics. A callback collects each view root as it is created, nodes() walks their
 * unmerged semantics trees, and clicks invoke a node's OnClick action. One test feeds a fake
 * recognition result to the speech recognizer and checks the score sheet and callback. The other
 * checks that a poem's line pronunciations and per-line audio stay aligned across a blank line.
 */
package com.elnoto.yueliuli

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elnoto.yueliuli.analytics.Analytics
import com.elnoto.yueliuli.audio.AndroidAudioPlayer
import com.elnoto.yueliuli.audio.AndroidSpeechPlayer
import com.elnoto.yueliuli.content.LearningAudio
import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import com.elnoto.yueliuli.practice.PronunciationScorer
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PackDetailScreensTest {
    /**
     * Filled by ViewRootForTest.onViewCreatedCallback, so roots created after the main content are
     * searched too.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    private lateinit var app: ActivityController<ComponentActivity>

    /**
     * Advances the main looper's clock by 500 ms and runs what falls due, which includes frames
     * when the choreographer is paused.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun nodes(): List<SemanticsNode> {
        // Walks in pre-order: a node, then each child's subtree, so a parent comes before its
        // children in the list.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Only nodes with a Text property contribute, and one node can hold several texts.
     */
    private fun texts() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @After
    fun clearCallback() {
        // The callback is static, so leaving it set would feed the next test's roots into this
        // instance's list.
        ViewRootForTest.onViewCreatedCallback = null
        // Closed and its last frames run, so the next test's compositions get frames.
        app.pause().stop().destroy()
        settle()
    }

    @Test
    fun recognitionResultIsScoredAgainstTheTappedItemInTheResultSheet() {
        // Frames wait for the clock, so the mic's endless pulse cannot keep the looper busy.
        ShadowChoreographer.setPaused(true)
        // A bare activity, so only the screen composed below is on it.
        app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = app.get()
        // Granted up front, so tapping the mic goes straight to recognition rather than to a
        // permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers a service that answers the recognition interface, so the platform finds a
        // recognizer to use.
        val service = ComponentName("com.example.speech", "com.example.speech.Service")
        shadowOf(activity.packageManager).addServiceIfNotPresent(service)
        shadowOf(activity.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val pack = LearningPack(
            "basics_greetings", LearningPackKind.Basics, "问候", null, null, "content/basics/greetings.json",
            listOf(
                LearningItem("hello", "你好", "hello", "nei5 hou2", null, null),
                LearningItem("thanks", "多谢", "thank you", "do1 ze6", null, null),
            ),
        )
        // Set by onPracticeScored, so the score the callback receives can be compared with the one
        // on screen.
        var scored: Int? = null
        activity.setContent {
            PackDetail(
                pack = pack,
                onBack = {},
                learnedItems = emptySet(),
                favoriteItems = emptySet(),
                learningSettings = LocalLearningSettings(),
                progressStore = ProgressStore(activity),
                reminderScheduler = LearningReminderScheduler(activity),
                audioPlayer = AndroidAudioPlayer(activity),
                speechPlayer = AndroidSpeechPlayer(activity),
                playbackMessage = null,
                onPlaybackMessage = {},
                onPlayAudio = {},
                analytics = object : Analytics {
                    override fun track(name: String, parameters: Map<String, String>) = Unit
                    override fun reportStartup() = Unit
                },
                onPracticeScored = { scored = it },
            )
        }
        settle()

        // The second item's microphone: a clickable node holding the mic glyph.
        val micButtons = nodes().filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.children.any { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "\uD83C\uDFA4" }
        }
        // There is one microphone per item, in item order.
        assertEquals(2, micButtons.size)
        // Index 1 is the thanks item, so the recognizer should be biased toward its texts.
        micButtons[1].config[SemanticsActions.OnClick].action!!.invoke()
        settle()

        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The biasing strings are the item's primary text and then its pronunciation.
        assertEquals(
            listOf("多谢", "do1 ze6"),
            recognizer.lastRecognizerIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS),
        )
        // The recognizer hears exactly the item's own text.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("多谢"))
        })
        settle()

        val shown = texts()
        assertTrue(shown.toString(), "96" in shown && "非常标准！完全正确。" in shown && "评估结果已生成。" in shown)
        // The callback receives the same score the sheet shows.
        assertEquals(96, scored)
        // A short item heard as something else entirely stays at 0.
        assertEquals(0, PronunciationScorer.score("多谢", "早晨").score)
    }

    @Test
    fun poemLinesAfterABlankLineKeepTheirOwnPronunciationAndAudio() {
        app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = app.get()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // There is one entry per text line, the blank one included, and the blank middle line has
        // no audio.
        val audios = listOf(LearningAudio("audio/l1.wav", null, null, null), null, LearningAudio("audio/l3.wav", null, null, null))
        val poem = LearningItem(
            "jingyesi", "静夜思", "poem", "", null, "床前明月光，\n\n疑是地上霜。",
            annotation = "床/cong4 前/cin4\n\n疑/ji4 是/si6", lineAudios = audios,
        )
        val pack = LearningPack("poetry_jingyesi", LearningPackKind.Poetry, "静夜思", null, null, "content/poetry/poetry_library.json", listOf(poem))
        val played = mutableListOf<LearningAudio>()
        activity.setContent {
            PoetryPackDetail(
                pack, {}, emptySet(), emptySet(), LocalLearningSettings(), null, null, false, false, null,
                {}, { played += it }, { _, _ -> }, { _, _ -> }, {}, {},
            )
        }
        val ui = UiDriver(activity)
        ui.waitFor("the poem's row") { ui.shows("床前明月光，") }
        ui.click("床前明月光，")
        ui.waitFor("the poem's lines") { ui.shows("逐行朗读") }

        // Each annotation line shows its pronunciations joined by spaces, without the characters:
        // 床/cong4 前/cin4 becomes cong4 cin4.
        assertTrue(ui.texts().toString(), "cong4 cin4" in ui.texts() && "ji4 si6" in ui.texts())
        val linePlays = nodes().filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "▶"
        }
        // The second play control must play audios[2]. The line after the blank one keeps its own
        // audio instead of taking the null slot at index 1.
        linePlays[1].config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(listOf(audios[2]), played)
    }
}
