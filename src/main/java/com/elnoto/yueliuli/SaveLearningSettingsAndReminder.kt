/*
 * Stores learning settings, then cancels the reminder scheduler when the saved settings turn
 * reminders off.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.progress.LocalLearningSettings
import com.elnoto.yueliuli.progress.ProgressStore
import com.elnoto.yueliuli.reminder.LearningReminderScheduler

internal suspend fun saveLearningSettingsAndReminder(
    store: ProgressStore,
    settings: LocalLearningSettings,
    reminderScheduler: LearningReminderScheduler
) {
    store.updateLearningSettings(settings)
    // Enabling reminders schedules nothing here; only the off case acts, and it runs after the
    // store update.
    if (!settings.learningReminder) {
        reminderScheduler.cancel()
    }
}
