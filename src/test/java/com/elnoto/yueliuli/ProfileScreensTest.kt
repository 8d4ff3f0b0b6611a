package com.elnoto.yueliuli

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Window
import androidx.test.core.app.ApplicationProvider
import com.elnoto.yueliuli.content.ContentAssetReader
import com.elnoto.yueliuli.content.ContentPackParser
import com.elnoto.yueliuli.content.ContentRepository
import com.elnoto.yueliuli.progress.AppDisplayLanguage
import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler
import com.elnoto.yueliuli.subscription.ActivationStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ProgressStore(app)
    private val zh = AppCopy.zh
    /**
     * Every started app is kept so close() can end each one, including the second start in the
     * language test.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    /**
     * The most recently started activity.
     */
    private val activity get() = started.last().get()

    @Before
    fun clear() = clearAppData()

    /** Each app that a test started ends with it, so no later test's unlocks race its stores. */
    @After
    fun close() {
        started.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

    /** Starts the app in Chinese and opens the profile tab. */
    private fun openProfile(): UiDriver {
        // Chinese is set through the store before start, so the copy is AppCopy.zh whatever the
        // system language is.
        runBlocking { store.updateLearningSettings(LocalLearningSettings(displayLanguage = AppDisplayLanguage.SimplifiedChinese)) }
        val ui = UiDriver(startApp())
        ui.waitFor("the study tab") { ui.shows(zh.dailyQuote) }
        ui.click("👤")
        ui.waitFor("the profile tab") { ui.shows(zh.learningOverview) }
        return ui
    }

    @Test
    fun switchingTheDisplayLanguageToEnglishShowsTheEnglishCopyAndPersists() {
        val ui = openProfile()
        // One tap on the setting switches the display language from Chinese to English.
        ui.click(zh.displayLanguage)
        ui.waitFor("the English copy") { ui.shows(AppCopy.en.learningOverview) }

        // A fresh start reads the stored language, so English here shows it was persisted.
        val next = UiDriver(startApp())
        next.waitFor("English on the next start") { next.shows(AppCopy.en.dailyQuote) }
    }

    @Test
    fun switchingTheReminderOffCancelsTheScheduledReminder() {
        // Granted before the reminder is scheduled, so scheduling runs with notifications allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertTrue(LearningReminderScheduler(app).recordLearningActivity())
        val ui = openProfile()

        ui.click(zh.learningReminder)
        // The reminder starts on and one tap turns it off; waiting ends only once no alarm is
        // left.
        ui.waitFor("the alarm cancelled") { alarms.scheduledAlarms.isEmpty() }
        assertFalse(runBlocking { store.learningSettings.first().learningReminder })
    }

    @Test
    fun theAchievementsPageShowsAnAchievementUnlockedByLearningAnItem() {
        val pack = ContentRepository(ContentAssetReader(app.assets), ContentPackParser()).loadInitialPacks().packs.first()
        val ui = openProfile()
        ui.click("成就")
        // Achievement rows read "title · state".
        ui.waitFor("the achievements page") { ui.shows("完成第一个学习条目 · 未解锁") }

        // This writes straight to the store while the page is open, so the row must follow the
        // store.
        runBlocking { store.setLearned("${pack.id}:${pack.items.first().id}", true) }
        ui.waitFor("the first achievement unlocked") { ui.shows("完成第一个学习条目 · 已解锁") }
    }

    // Robolectric draws no dialog window by itself, and the sheet only slides up once drawn; the
    // frame the drawing asks for is let run, or later tests find the main dispatcher stuck.
    private fun UiDriver.draw(window: Window) {
        window.decorView.draw(Canvas(Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)))
        idle()
    }

    @Test
    @Config(qualifiers = "h1400dp") // tall enough for the whole sheet, which then opens fully
    fun aRefusedActivationCodeShowsItsMessageAndLeavesTheTierFree() {
        val ui = openProfile()
        ui.click("会员状态")
        // The upgrade sheet is the latest dialog, and its window is driven apart from the
        // activity's.
        val window = ShadowDialog.getLatestDialog().window!!
        val sheet = UiDriver(activity, window)
        // Drawn on every poll, since the sheet moves only after a draw.
        sheet.waitFor("the upgrade sheet") { sheet.draw(window); sheet.shows("输入激活码") }
        sheet.click("激活码")
        sheet.type("wrong-code")
        sheet.click("立即激活")

        // The app's repository has no seam for a test server, so the refusal is whatever the
        // licence server (or, without one, the network) answers: the last text, under the button.
        sheet.waitFor("the refusal") { sheet.draw(window); sheet.texts().last() !in listOf("立即激活", "正在验证") }
        // After the refusal, the status still reads not activated.
        assertTrue(sheet.shows("未激活"))
        // A refused code stores no entitlement.
        assertNull(runBlocking { ActivationStore(app).entitlement.first() })
    }
}
