package com.elnoto.yueliuli.translation

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric although no Context is needed: on the plain JVM a coroutine exception makes
// kotlinx.coroutines load android.os.Build from android-all, whose failed init breaks every later
// Robolectric test in the same JVM (Conscrypt reads Build.VERSION).
@RunWith(RobolectricTestRunner::class)
class TranslationServiceTest {
    @Test
    fun translateSendsTheRequestAndParsesTheResult() = runBlocking {
        val requests = mutableListOf<String>()
        val service = TranslationService(
            recordingClient(requests) {
                200 to """{"translation":"你好","jyutping":"nei5 hou2","context":"打招呼","context_en":"greeting","extra":1}"""
            },
        )

        val result = service.translate("你好", "zh")

        assertEquals("/translate {\"text\":\"你好\",\"source\":\"zh\",\"uiLanguage\":\"zh-Hans\"}", requests.single())
        assertEquals(TranslationResult("你好", "nei5 hou2", "打招呼", contextEn = "greeting"), result)
    }

    @Test
    fun translateRaisesTheServerErrorOrTheStatus() {
        val refused = TranslationService(recordingClient(mutableListOf()) { 400 to """{"error":"text is empty"}""" })
        val broken = TranslationService(recordingClient(mutableListOf()) { 502 to "Bad Gateway" })

        assertEquals("text is empty", assertThrows(TranslationException::class.java) { runBlocking { refused.translate(" ", "zh") } }.message)
        assertEquals("HTTP 502", assertThrows(TranslationException::class.java) { runBlocking { broken.translate("x", "en") } }.message)
    }
}
