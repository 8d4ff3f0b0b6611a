/*
 * Keeps achievement unlock state in a Preferences DataStore and mirrors it into StateFlows for the
 * UI. On construction a background coroutine loads the saved IDs and timestamps into achievements.
 * checkAndUnlock records the best pronunciation score, tests each locked achievement against an
 * AchievementStats snapshot and persists new unlocks through unlockNow. It then publishes them in
 * recentlyUnlocked until clearRecentlyUnlocked empties it. All DataStore work runs on the IO
 * dispatcher under a SupervisorJob, so a failed launch does not cancel the others, and public
 * calls return before that work ends.
 */
package com.elnoto.yueliuli.progress

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The preferencesDataStore delegate yields one DataStore for the file name achievements, reached
 * through the application context.
 */
private val Context.achievementDataStore: DataStore<Preferences> by preferencesDataStore(name = "achievements")

/**
 * 成就存储管理器（Android 版）
 *
 * 功能：
 * - 加载/保存已解锁成就状态（DataStore Preferences）
 * - 检查并解锁新成就
 * - 记录每个成就的首次解锁时间
 * - 维护本次会话新解锁的成就列表（供弹窗消费）
 *
 * 数据流：调用 `checkAndUnlock()` → 检测条件 → 更新 DataStore → emit 至 `_recentlyUnlocked`（StateFlow）
 *
 * 解锁时间以 "achievement_id=timestamp" 格式存入 Set<String>。
 */
class AchievementStore(context: Context) {

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 持久化已解锁的成就 ID 列表 */
    private val UNLOCKED_IDS_KEY = stringSetPreferencesKey("unlocked_achievement_ids")

    /** 持久化首次解锁时间戳（每项为 "成就 ID=时间戳"） */
    private val UNLOCKED_TIMESTAMPS_KEY = stringSetPreferencesKey("unlocked_timestamps")

    /** 持久化最高跟读评分（0-100） */
    private val HIGHEST_PRONUNCIATION_SCORE_KEY = intPreferencesKey("ach_highest_pronunciation_score")

    /** 所有成就定义与解锁状态 */
    private val _achievements = MutableStateFlow(
        AchievementId.all.map { Achievement(id = it) }
    )
    val achievements: StateFlow<List<Achievement>> = _achievements.asStateFlow()

    /** 本次会话新解锁的成就（弹窗消费后清空） */
    private val _recentlyUnlocked = MutableStateFlow<List<Achievement>>(emptyList())
    val recentlyUnlocked: StateFlow<List<Achievement>> = _recentlyUnlocked.asStateFlow()

    // Loading is asynchronous: until it completes, achievements shows every entry as locked and
    // isUnlocked returns false.
    init {
        scope.launch {
            loadFromDataStore()
        }
    }

    // MARK: - 公共 API

    /**
     * 检查条件并解锁新成就。
     *
     * @param learnedItems 已掌握学习条目集合
     * @param vocabFlashLearnedCount 听词汇已掌握词汇数
     * @param pronunciationScore 本次跟读评分 0-100
     */
    fun checkAndUnlock(
        learnedItems: Set<String>,
        vocabFlashLearnedCount: Int,
        pronunciationScore: Int
    ) {
        scope.launch {
            // Update highest pronunciation score if applicable
            val currentHighScore = appContext.achievementDataStore.data.first()[HIGHEST_PRONUNCIATION_SCORE_KEY] ?: 0
            // Stored 85 and a new 92 writes 92, while a new 70 leaves 85; the stored best, not
            // this call's score, feeds PronunciationMaster.
            val newHighScore = maxOf(currentHighScore, pronunciationScore)
            if (newHighScore > currentHighScore) {
                appContext.achievementDataStore.edit { prefs ->
                    prefs[HIGHEST_PRONUNCIATION_SCORE_KEY] = newHighScore
                }
            }

            val stats = AchievementStats(
                totalLearnedCount = learnedItems.size,
                vocabFlashLearnedCount = vocabFlashLearnedCount,
                highestPronunciationScore = newHighScore
            )
            // Read from storage rather than from _achievements, so the check does not depend on
            // the initial load having finished.
            val alreadyUnlocked = loadUnlockedIds()
            val newUnlocks = mutableListOf<Achievement>()

            for (id in AchievementId.all) {
                // Skipping stored IDs means a later call never rewrites an existing unlock time.
                if (alreadyUnlocked.contains(id.rawValue)) continue
                if (meetsCondition(id, stats)) {
                    newUnlocks.add(unlockNow(id))
                }
            }

            if (newUnlocks.isNotEmpty()) {
                // The list is replaced, not appended to: a second batch before
                // clearRecentlyUnlocked overwrites the first, and an empty batch leaves the
                // current list as it is.
                _recentlyUnlocked.value = newUnlocks
            }
        }
    }

    /** 清空本次会话新解锁成就列表。 */
    fun clearRecentlyUnlocked() {
        _recentlyUnlocked.value = emptyList()
    }

    /** 检查指定 ID 的成就是否已解锁 */
    fun isUnlocked(id: AchievementId): Boolean {
        // Reads the in-memory list, not storage.
        return _achievements.value.find { it.id == id }?.isUnlocked == true
    }

    // MARK: - 私有方法

    private suspend fun loadFromDataStore() {
        val prefs = appContext.achievementDataStore.data.first()
        val ids = prefs[UNLOCKED_IDS_KEY] ?: emptySet()

        // 从 "id=timestamp" 格式恢复解锁时间
        val timestamps = (prefs[UNLOCKED_TIMESTAMPS_KEY] ?: emptySet())
            .mapNotNull { entry ->
                val parts = entry.split("=")
                // Entries without exactly one = are dropped; a non-numeric timestamp maps to null,
                // so that achievement loads as locked even though its ID was saved.
                if (parts.size == 2) {
                    parts[0] to parts[1].toLongOrNull()
                } else null
            }
            .toMap()

        _achievements.value = AchievementId.all.map { achievementId ->
            Achievement(
                id = achievementId,
                unlockedAt = if (ids.contains(achievementId.rawValue))
                    timestamps[achievementId.rawValue]
                else null
            )
        }
    }

    private suspend fun loadUnlockedIds(): Set<String> {
        val prefs = appContext.achievementDataStore.data.first()
        return prefs[UNLOCKED_IDS_KEY] ?: emptySet()
    }

    // Writes the ID and its timestamp in one edit transaction, so both are stored together, then
    // swaps the matching entry in _achievements.
    private suspend fun unlockNow(id: AchievementId): Achievement {
        // 先确定解锁时间
        val currentTimestamp = System.currentTimeMillis()

        // 持久化
        appContext.achievementDataStore.edit { prefs ->
            val ids = (prefs[UNLOCKED_IDS_KEY] ?: emptySet()).toMutableSet()
            ids.add(id.rawValue)
            prefs[UNLOCKED_IDS_KEY] = ids

            val timestamps = (prefs[UNLOCKED_TIMESTAMPS_KEY] ?: emptySet()).toMutableSet()
            // 移除旧条目（如果存在）
            timestamps.removeAll { it.startsWith("${id.rawValue}=") }
            timestamps.add("${id.rawValue}=$currentTimestamp")
            prefs[UNLOCKED_TIMESTAMPS_KEY] = timestamps
        }

        val unlocked = Achievement(id = id, unlockedAt = currentTimestamp)
        _achievements.value = _achievements.value.map { existing ->
            if (existing.id == id) unlocked else existing
        }
        return unlocked
    }

    // Thresholds are inclusive, e.g. exactly 50 learned items unlocks DiligentStudent; without an
    // else, a new AchievementId fails to compile until it gets a condition here.
    private fun meetsCondition(id: AchievementId, stats: AchievementStats): Boolean {
        return when (id) {
            // 初学者
            AchievementId.FirstPractice -> stats.totalLearnedCount >= 1

            // 勤学者：累计掌握 50 个学习条目
        AchievementId.DiligentStudent -> stats.totalLearnedCount >= 50

            // Persistence 与 ListeningExpert 暂未启用
            AchievementId.Persistence -> false
            AchievementId.ListeningExpert -> false
            AchievementId.MemoryMaster -> stats.totalLearnedCount >= 100
            AchievementId.StreakThree -> stats.totalLearnedCount >= 20

            // 跟读评分达到 90 分解锁
            AchievementId.PronunciationMaster -> stats.highestPronunciationScore >= 90

            // Vocab flash achievement conditions
            AchievementId.VocabFlashStarter -> stats.vocabFlashLearnedCount >= 1
            AchievementId.VocabFlashRunner -> stats.vocabFlashLearnedCount >= 30
            AchievementId.VocabFlashExplorer -> stats.vocabFlashLearnedCount >= 80
            AchievementId.VocabFlashMaster -> stats.vocabFlashLearnedCount >= 150
        }
    }
}
