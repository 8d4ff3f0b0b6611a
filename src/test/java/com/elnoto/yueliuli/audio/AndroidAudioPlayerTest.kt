/*
 * Checks that AndroidAudioPlayer downloads a clip, verifies it against a SHA-256 hash, caches it
 * under that hash and plays later requests from the cache. A local HTTP server serves a generated
 * silent WAV and counts its requests. loopUntil advances the main looper while the download runs
 * elsewhere, and each test waits on a callback this way before asserting.
 */
package com.elnoto.yueliuli.audio

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.content.LearningAudio
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidAudioPlayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // 0.1 s of silence as 8 kHz mono 16-bit PCM WAV.
    private val wav = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN).apply {
        // RIFF size is 36 plus the 1600 data bytes, followed by an fmt chunk of size 16.
        put("RIFF".toByteArray()).putInt(36 + 1600).put("WAVEfmt ".toByteArray()).putInt(16)
        // PCM format 1, one channel, 8000 Hz, a byte rate of 16000 (8000 × 2 bytes), a block align
        // of 2 and 16 bits per sample.
        putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        // 1600 bytes is 0.1 s at 16000 bytes a second. allocate leaves them zero, so the clip is
        // silent.
        put("data".toByteArray()).putInt(1600)
    }.array()
    /**
     * Lower-case hex. The tests pass it upper-case, and the cache file is named with that
     * upper-case form.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(wav).joinToString("") { "%02x".format(it) }
    /**
     * Counts downloads; a play served from the cache must not raise it.
     */
    private var requests = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/audio/tone.wav") { exchange ->
            requests++
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/audio/tone.wav"
    private val player = AndroidAudioPlayer(context)

    @After
    fun tearDown() {
        player.release()
        server.stop(0)
    }

    /**
     * Advances the main looper in 10 ms steps for up to 10 s. The assertion after each call
     * reports a timeout.
     */
    private fun loopUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(1)
        }
    }

    @Test
    fun downloadsChecksCachesAndPlaysFromCache() {
        var completed = 0
        assertTrue(player.play(LearningAudio(null, url, null, sha.uppercase())) { completed++ })
        loopUntil { completed == 1 }
        assertEquals(1, completed)
        // The cache file is named by the hash exactly as it was passed in.
        assertTrue(File(context.cacheDir, "audio_cache/${sha.uppercase()}.wav").exists())

        player.play(LearningAudio(null, url, null, sha.uppercase())) { completed++ }
        loopUntil { completed == 2 }
        assertEquals(2, completed)
        // Only one request, so the second play came from the cache.
        assertEquals(1, requests)
    }

    @Test
    fun wrongChecksumIsRejected() {
        var error: String? = null
        player.setOnErrorListener { error = it }
        // A hash that cannot match the served file.
        player.play(LearningAudio(null, url, null, "0".repeat(64)))
        loopUntil { error != null }
        assertEquals("远程音频加载失败：音频校验失败", error)
        // A download that fails the check is not left in the cache.
        assertFalse(File(context.cacheDir, "audio_cache/${"0".repeat(64)}.wav").exists())
    }
}
