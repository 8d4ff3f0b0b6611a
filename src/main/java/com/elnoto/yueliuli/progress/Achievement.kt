package com.elnoto.yueliuli.progress

/** Unlock state of a single achievement. */
data class Achievement(
    val id: AchievementId,
    val unlockedAt: Long? = null
) {
    /**
     * Unlocked exactly when a timestamp is recorded; zero still counts as unlocked.
     */
    val isUnlocked: Boolean
        get() = unlockedAt != null
}
