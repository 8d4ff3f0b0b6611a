/*
 * Reads text aloud with Android TextToSpeech, trying a zh-HK voice first and then yue-HK. Engine
 * start-up is asynchronous: its callback sets ready and langSupported. Until then, with no
 * Cantonese voice, or with blank text, play returns a Chinese message instead of speaking. A null
 * return means speech started. The completion callback runs once, on the main thread, after an
 * utterance finishes.
 */
package com.elnoto.yueliuli.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Android 语音合成播放器，用于朗读粤语内容。
 */
class AndroidSpeechPlayer(context: Context) {
    /**
     * Becomes true only in the init callback, whether the engine started or failed.
     */
    private var ready = false
    private var langSupported = true
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            val cantonese = Locale.forLanguageTag("zh-HK")
            // Any other result keeps langSupported at true.
            when (tts.setLanguage(cantonese)) {
                TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                    // 尝试使用 yue-HK
                    val yue = Locale("yue", "HK")
                    // Only when both locales fail is the language marked as unsupported.
                    when (tts.setLanguage(yue)) {
                        TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED ->
                            langSupported = false
                    }
                }
            }
            ready = true
        } else {
            // An engine that failed to start has no voice either.
            langSupported = false
            ready = true
        }
    }
    private var onSpeechDone: (() -> Unit)? = null

    init {
        // A stopped or flushed utterance ends in onStop, so only speech that finished calls back.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                // Taking and clearing the callback before posting ensures it is delivered at most
                // once.
                val done = onSpeechDone ?: return
                onSpeechDone = null
                // Posting to the main looper makes the caller's callback run on the main thread.
                Handler(Looper.getMainLooper()).post(done)
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = Unit
        })
    }

    fun play(text: String, onCompleted: (() -> Unit)? = null): String? {
        if (!ready) return "系统语音引擎仍在初始化，请稍后重试。"
        if (!langSupported) return "系统未安装粤语包，请前往系统设置「文本转语音(TTS)」中下载中文(香港)音色。"
        if (text.isBlank()) return "没有可播放的内容。"
        // Replacing the callback means the callback from an earlier play is never called.
        onSpeechDone = onCompleted
        // QUEUE_FLUSH drops any speech in progress, and every call uses the same utterance id.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "learning-item-tts")
        return null
    }

    fun stop() {
        tts.stop()
    }

    fun release() {
        tts.stop()
        // After shutdown, this instance cannot speak again.
        tts.shutdown()
    }
}
