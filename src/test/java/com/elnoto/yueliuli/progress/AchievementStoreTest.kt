package com.elnoto.yueliuli.progress

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AchievementStoreTest {
    private val data = storeData("AchievementStoreKt", "getAchievementDataStore")

    @Before
    fun clear() = runBlocking<Unit> { data.edit { it.clear() } }

    private fun AchievementStore.unlock(learned: Int, vocab: Int, score: Int): Set<AchievementId> = runBlocking {
        checkAndUnlock((1..learned).map { "p:$it" }.toSet(), vocab, score)
        withTimeout(5_000) { recentlyUnlocked.first { it.isNotEmpty() } }.map { it.id }.toSet()
            .also { clearRecentlyUnlocked() }
    }

    @Test
    fun unlocksByThresholdsAndKeepsBestScore() {
        val store = AchievementStore(ApplicationProvider.getApplicationContext())
        assertEquals(setOf(AchievementId.PronunciationMaster), store.unlock(0, 0, 92))
        assertEquals(setOf(AchievementId.FirstPractice, AchievementId.VocabFlashStarter), store.unlock(1, 1, 70))
        assertEquals(
            setOf(AchievementId.StreakThree, AchievementId.DiligentStudent, AchievementId.VocabFlashRunner),
            store.unlock(50, 79, 0),
        )
        val best = runBlocking { data.data.first()[intPreferencesKey("ach_highest_pronunciation_score")] }
        assertEquals(92, best)

        // A new store loads the unlocked ids with their times.
        val reloaded = AchievementStore(ApplicationProvider.getApplicationContext())
        val unlocked = runBlocking {
            withTimeout(5_000) { reloaded.achievements.first { list -> list.any { it.isUnlocked } } }
        }.filter { it.unlockedAt != null }.map { it.id }.toSet()
        assertEquals(6, unlocked.size)
        assertEquals(true, reloaded.isUnlocked(AchievementId.PronunciationMaster))
    }
}
