package com.elnoto.yueliuli.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LearningReminderSchedulerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val scheduler = LearningReminderScheduler(app)

    @Test
    fun withoutPermissionNothingIsScheduled() {
        assertFalse(scheduler.recordLearningActivity())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun schedulesOneDailyAlarmThatPostsTheReminder() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(scheduler.recordLearningActivity())
        assertTrue(scheduler.recordLearningActivity())
        assertEquals(1, alarms.scheduledAlarms.size)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)

        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("该练粤语啦", posted[0].extras.getString(Notification.EXTRA_TITLE))

        scheduler.cancel()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
