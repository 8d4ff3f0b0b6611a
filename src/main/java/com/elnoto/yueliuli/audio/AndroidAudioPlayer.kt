/*
 * Plays a learning audio item through ExoPlayer. Non-http URIs go straight to the player. An http
 * or https URL is first downloaded on an IO coroutine into an app cache folder and then played
 * from that file. Cache file names come from the expected SHA-256 when one is given, otherwise
 * from a hash of the URL, so a file already present is reused without downloading. Each play
 * cancels the pending download job and replaces the one-shot completion callback, which stop,
 * release, player errors and failed downloads all clear. release must be the last call, because it
 * cancels the scope and releases the player.
 */
package com.elnoto.yueliuli.audio

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.elnoto.yueliuli.content.LearningAudio
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android 音频播放器，支持远程音频的缓存与校验。
 */
class AndroidAudioPlayer(context: Context) {
    /**
     * One-shot callback for the current request, cleared after it fires so a later end state
     * cannot call it again.
     */
    private var onCompletionListener: (() -> Unit)? = null
    private var onErrorListener: ((String) -> Unit)? = null
    /**
     * Latest remote download, cancelled by play, stop and release.
     */
    private var resolveJob: Job? = null

    private val appContext: Context = context.applicationContext
    private val player = ExoPlayer.Builder(context).build()
    /**
     * Main.immediate runs the launched block on the main thread, where the player is used.
     * SupervisorJob stops one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val cacheDir: File = File(appContext.cacheDir, "audio_cache").apply { mkdirs() }

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    onCompletionListener?.invoke()
                    // Cleared after invoking, so each play request gets at most one completion
                    // call.
                    onCompletionListener = null
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // A failed item drops its callback, so no completion is reported for it.
                onCompletionListener = null
            }
        })
    }

    fun play(
        audio: LearningAudio,
        onCompleted: (() -> Unit)? = null,
    ): Boolean {
        // Returns false only when the audio has no URL. True means playback or a download was
        // started, not that it succeeded.
        val url = audio.url ?: return false
        resolveJob?.cancel()
        onCompletionListener = onCompleted
        val uri = Uri.parse(url)
        if (!isRemoteHttp(uri)) {
            playUri(uri)
            return true
        }

        resolveJob = scope.launch {
            // resolveCachedUri does its work on IO, and the result comes back on Main to be
            // played.
            runCatching { resolveCachedUri(uri, audio.sha256) }
                .onSuccess { playUri(it) }
                .onFailure { error ->
                    onCompletionListener = null
                    // Falls back to 未知错误 when the exception carries no message.
                    onErrorListener?.invoke("远程音频加载失败：${error.message ?: "未知错误"}")
                }
        }
        return true
    }

    fun stop() {
        resolveJob?.cancel()
        onCompletionListener = null
        player.stop()
    }

    fun release() {
        resolveJob?.cancel()
        onCompletionListener = null
        scope.cancel()
        player.release()
    }

    fun addListener(listener: Player.Listener) {
        player.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        player.removeListener(listener)
    }

    fun setOnErrorListener(listener: ((String) -> Unit)?) {
        onErrorListener = listener
    }

    private fun playUri(uri: Uri) {
        // The player is stopped and cleared before the new item is set, so only one item is ever
        // queued.
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.play()
    }

    private suspend fun resolveCachedUri(uri: Uri, sha256: String?): Uri {
        return withContext(Dispatchers.IO) {
            val fileName = cacheKey(uri, sha256)
            val targetFile = File(cacheDir, fileName)
            // An existing file is used without hashing it again.
            if (targetFile.exists()) {
                return@withContext Uri.fromFile(targetFile)
            }

            // Writing into a .tmp file keeps a partial download from appearing under the final
            // name.
            val tempFile = File(cacheDir, "$fileName.tmp")
            val urlConnection = URL(uri.toString()).openConnection() as HttpURLConnection
            urlConnection.apply {
                // Allows 15 s to connect and 30 s for each read.
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            urlConnection.inputStream.use { input ->
                if (urlConnection.responseCode !in 200..299) {
                    throw IllegalStateException("HTTP ${urlConnection.responseCode}")
                }
                FileOutputStream(tempFile).use { output -> input.copyTo(output) }
            }
            urlConnection.disconnect()

            // A null or blank hash skips verification entirely.
            if (!sha256.isNullOrBlank()) {
                val localHash = sha256Hex(tempFile.readBytes())
                // Compared ignoring case because sha256Hex produces lowercase while the expected
                // value may not be.
                if (!localHash.equals(sha256, ignoreCase = true)) {
                    tempFile.delete()
                    throw IllegalStateException("音频校验失败")
                }
            }

            // If the rename fails, the file is copied over the target and the temp file is then
            // removed.
            if (!tempFile.renameTo(targetFile)) {
                tempFile.copyTo(targetFile, overwrite = true)
                tempFile.delete()
            }
            Uri.fromFile(targetFile)
        }
    }

    private fun cacheKey(uri: Uri, sha256: String?): String {
        // Example: the segment "Lesson.M4A" gives "m4a", while a segment with no dot, or a null
        // segment, gives "mp3".
        val ext = uri.lastPathSegment?.substringAfterLast('.', "mp3")?.lowercase() ?: "mp3"
        // With no usable hash, the key is a hash of the full URL string, so the same URL always
        // maps to the same file.
        val key = sha256.takeUnless { it.isNullOrBlank() } ?: sha256Hex(uri.toString().toByteArray())
        return "$key.$ext"
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Two lowercase hex digits per byte, giving a 64-character string.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun isRemoteHttp(uri: Uri): Boolean {
        // A null scheme falls to else and counts as not remote.
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> true
            else -> false
        }
    }
}
