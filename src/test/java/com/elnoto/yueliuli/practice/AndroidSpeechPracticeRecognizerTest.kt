/*
 * Checks that AndroidSpeechPracticeRecognizer reports availability from the package manager and
 * turns Robolectric's shadow SpeechRecognizer callbacks into states, results and errors. Every
 * callback is written into one events list, so the assertions fix both which calls happen and
 * their order. Each start creates a new platform recognizer, and latest() reads the most recent
 * one.
 */
package com.elnoto.yueliuli.practice

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AndroidSpeechPracticeRecognizerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val events = mutableListOf<Any>()
    private val recognizer = AndroidSpeechPracticeRecognizer(
        context,
        onResult = { events += "result:$it" },
        onError = { events += "error:$it" },
        onStateChanged = { events += it },
    )

    /**
     * The shadow of the recognizer created by the last start.
     */
    private fun latest() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun availabilityFollowsTheDevice() {
        // No recognition service is installed by default.
        assertFalse(recognizer.isAvailable())
        val service = ComponentName("com.example.speech", "com.example.speech.Service")
        shadowOf(context.packageManager).addServiceIfNotPresent(service)
        // A service with the RecognitionService intent filter is what makes the recognizer
        // available.
        shadowOf(context.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        assertTrue(recognizer.isAvailable())
    }

    @Test
    fun bestResultGoesToOnResult() {
        recognizer.start(expected = "你好", hints = listOf("你好", "nei5 hou2"))
        // Recognition is requested in zh-HK.
        assertEquals("zh-HK", latest().lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        latest().triggerOnEndOfSpeech()
        latest().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("你好", "你号"))
        })
        // The state moves from Listening on start, to Processing after end of speech, to Idle
        // before the result. Only the first candidate is passed on.
        assertEquals(
            listOf(PracticeRecognizerState.Listening, PracticeRecognizerState.Processing, PracticeRecognizerState.Idle, "result:你好"),
            events,
        )
    }

    @Test
    fun errorsAndEmptyResultsGoToOnError() {
        recognizer.start(expected = null, hints = emptyList())
        // A no-match error goes Listening to Idle, then to onError, with no Processing state.
        latest().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        recognizer.start(expected = null, hints = emptyList())
        // A results bundle with no candidates is reported as an error, with a different message
        // from the no-match case.
        latest().triggerOnResults(Bundle())
        assertEquals(
            listOf(
                PracticeRecognizerState.Listening, PracticeRecognizerState.Idle, "error:没听清，请再说一次。",
                PracticeRecognizerState.Listening, PracticeRecognizerState.Idle, "error:没有识别到语音，请再试一次。",
            ),
            events,
        )
    }
}
