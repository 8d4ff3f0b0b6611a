package com.elnoto.yueliuli

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.WindowManagerGlobal
import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.progress.AppDisplayLanguage
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The host of start.sh (not a test: surefire skips the name). Runs MainActivity under Robolectric as a
 * phone with a Cantonese voice, a speech recognizer, permission dialogs, audio output and an alarm
 * clock, and applies the steps of -Dsteps (one a line): tap:TEXT, type:TEXT, scroll, scroll:up, back,
 * allow, deny, say:PHRASE, wait:SECONDS, restart. After each step it prints the screen's texts (open
 * dialogs' marked ▌) and what the device did; at the end it draws the screen to target/start-screen.png.
 * -Dlocale (default zh-CN) is the phone's language.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val device = mutableListOf<String>()
    private val audioBytes = AtomicLong()
    /**
     * Starts at 1 so report never divides by zero before any audio format has been seen.
     */
    private var audioBytesPerSecond = 1
    /**
     * Each voice maps to how many of its spoken texts have been reported. Keys are by identity, so
     * distinct instances never merge.
     */
    private val voices = IdentityHashMap<TextToSpeech, Int>()
    /**
     * Identity set: each scheduled alarm is reported once.
     */
    private val alarmsSeen = Collections.newSetFromMap(IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Boolean>())
    private var notificationsSeen = 0
    /**
     * Milliseconds that pass jumped over at once; they are added to System.currentTimeMillis.
     */
    private var skipped = 0L
    private var permissionAsked: ShadowActivity.PermissionsRequest? = null
    /**
     * Kept apart from permissionAsked, so reporting a request and answering it are tracked
     * separately.
     */
    private var permissionAnswered: ShadowActivity.PermissionsRequest? = null
    private lateinit var activity: ActivityController<MainActivity>

    /** Drives the topmost window: an open dialog or sheet, else the activity. */
    private val ui get() = UiDriver(activity.get(), dialog()?.window ?: activity.get().window)

    /**
     * Dismissed dialogs are passed over, and the last one still showing is on top.
     */
    private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    @Test
    fun run() {
        // Frames come with the clock, so an endless animation (the listening microphone) cannot stall a step.
        ShadowChoreographer.setPaused(true)
        val locale = Locale.forLanguageTag(System.getProperty("locale") ?: "zh-CN")
        Locale.setDefault(locale)
        // "zh-CN" becomes "+zh-rCN" and "en" becomes "+en". The leading "+" adds to the class's
        // w411dp-h891dp rather than replacing it.
        RuntimeEnvironment.setQualifiers("+" + locale.language + if (locale.country.isEmpty()) "" else "-r" + locale.country)
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-HK"))
        val recognition = ComponentName("com.android.speech", "com.android.speech.RecognitionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognition)
        shadowOf(app.packageManager).addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            audioBytesPerSecond = format.sampleRate * format.channelCount * 2
            audioBytes.addAndGet(data.size.toLong())
        }
        launch()
        report("start")
        // Blank lines in -Dsteps are skipped.
        System.getProperty("steps").orEmpty().lines().filter { it.isNotBlank() }.forEach { step ->
            try {
                apply(step)
            } catch (e: AssertionError) {
                // A failed step is recorded in the device line and the run goes on to the next
                // step.
                device += "! ${e.message}"
            }
            settle()
            report(step)
        }
        screenshot()
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Loading texts in every display language, since the language the app picks is not known
        // before it starts.
        val loading = AppDisplayLanguage.entries.map { AppCopy.forLanguage(it).loadingLocalContent }
        // At most 300 × 100 ms, which is 30 s.
        repeat(300) {
            tick(100)
            if (ui.texts().none { it in loading }) return
        }
    }

    private fun apply(step: String) {
        // A step without ':' gets "" as its argument and is whole as its name, so "scroll" scrolls
        // down and "scroll:up" scrolls up.
        val argument = step.substringAfter(':', "")
        when (step.substringBefore(':')) {
            "tap" -> ui.click(argument)
            "type" -> ui.type(argument)
            "scroll" -> ui.scroll(up = argument == "up")
            "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
            "allow" -> answerPermission(PackageManager.PERMISSION_GRANTED)
            "deny" -> answerPermission(PackageManager.PERMISSION_DENIED)
            "say" -> say(argument)
            "wait" -> pass((argument.toDouble() * 1000).toLong())
            "restart" -> activity.pause().stop().destroy().also { launch() }
            else -> device += "! unknown step $step"
        }
    }

    /** Answers the permission dialog the app opened last, if it is still open. */
    private fun answerPermission(result: Int) {
        val request = shadowOf(activity.get()).lastRequestedPermission
        // Each request is answered at most once, compared by identity.
        if (request == null || request === permissionAnswered) {
            device += "! no permission dialog is open"
            return
        }
        permissionAnswered = request
        // Granted before the result is delivered, so the app's own permission check agrees with
        // the answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // One result per requested permission, all the same.
        val results = IntArray(request.requestedPermissions.size) { result }
        // As the system's dialog does: the result of the activity the request started, so the request ends.
        val dialog = generateSequence { shadowOf(activity.get()).nextStartedActivityForResult }.last()
        shadowOf(activity.get()).receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    /** The speech recognizer the app started last hears phrase. */
    private fun say(phrase: String) {
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
        // A recognizer that was destroyed or never given an intent is not listening.
        if (recognizer == null || recognizer.isDestroyed || recognizer.lastRecognizerIntent == null) {
            device += "! nothing is listening"
            return
        }
        recognizer.triggerOnEndOfSpeech()
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })
    }

    /**
     * Lets ms pass: the first 30 s as they come (playback runs), the rest at once; then due alarms ring.
     * The wall clock (System.currentTimeMillis) is not Robolectric's, so the time skipped is added to it.
     */
    private fun pass(ms: Long) {
        tick(minOf(ms, 30_000))
        // For example, wait:90 ticks 30 s as it comes, then jumps the clock by 60 s at once.
        if (ms > 30_000) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms - 30_000))
            skipped += ms - 30_000
            shadowOf(Looper.getMainLooper()).idle()
        }
        val wallClock = System.currentTimeMillis() + skipped
        alarms.scheduledAlarms.filter {
            // RTC alarms compare against the wall clock plus skipped time; the others compare
            // against elapsed realtime.
            it.triggerAtTime <= if (it.type == AlarmManager.RTC_WAKEUP || it.type == AlarmManager.RTC) wallClock else SystemClock.elapsedRealtime()
        }.forEach {
            device += "alarm rings"
            alarms.fireAlarm(it)
        }
    }

    /** Runs the main looper in 10 ms steps, about as fast as real time, so background work keeps pace. */
    private fun tick(ms: Long) = repeat((ms / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // For example, tick(300) is 30 steps of 10 ms, each with a 5 ms sleep.
        Thread.sleep(5)
        // A new voice is told it initialised successfully once, and then recorded with 0 texts
        // reported.
        val voice = ShadowTextToSpeech.getLastTextToSpeechInstance()
        if (voice != null && voice !in voices) {
            voices[voice] = 0
            shadowOf(voice).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
    }

    /** Runs at least 0.3 s and until the screen has not changed for 0.3 s (at most 5 s). */
    private fun settle() {
        var last = emptyList<String>()
        // At most 17 × 0.3 s, which is 5.1 s. The first comparison is against an empty list, so an
        // empty screen ends after one tick.
        repeat(17) {
            tick(300)
            val now = ui.texts()
            if (now == last) return
            last = now
        }
    }

    private fun report(step: String) {
        voices.forEach { (voice, told) ->
            val spoken = shadowOf(voice).spokenTextList
            // Only texts spoken since the last report are listed.
            spoken.drop(told).forEach { device += "speaks \"$it\"" }
            voices[voice] = spoken.size
        }
        val audio = audioBytes.getAndSet(0)
        // Bytes over bytes per second: 176,400 bytes at 176,400 a second reports 1000 ms.
        if (audio > 0) device += "plays ${audio * 1000 / audioBytesPerSecond} ms of audio"
        val request = shadowOf(activity.get()).lastRequestedPermission
        if (request != null && request !== permissionAsked) device += "asks for ${request.requestedPermissions.joinToString()}"
        permissionAsked = request
        // add is true only for an alarm not seen before.
        alarms.scheduledAlarms.filter { alarmsSeen.add(it) }.forEach {
            // The interval in ms is shown in minutes: 86,400,000 shows as 1440 min.
            device += "alarm set for ${Date(it.triggerAtTime)}" + if (it.interval > 0) ", every ${it.interval / 60_000} min" else ""
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Only notifications posted since the last report are listed.
        notifications.drop(notificationsSeen).forEach {
            device += "notification \"${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\""
        }
        notificationsSeen = notifications.size
        println("\n== $step")
        UiDriver(activity.get()).texts().forEach { println("  $it") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            UiDriver(activity.get(), dialog.window!!).texts().forEach { println("  ▌ $it") }
        }
        println("device: ${device.ifEmpty { listOf("-") }.joinToString("; ")}")
        device.clear()
    }

    /** Draws every window (the activity and any dialog or sheet over it) into target/start-screen.png. */
    private fun screenshot() {
        // The bitmap is sized to the activity's decor, and each window is drawn at its own screen
        // offset.
        val decor = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        WindowManagerGlobal.getInstance().windowViews.forEach { view ->
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the working directory the run starts in.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nscreenshot: target/start-screen.png")
    }
}
