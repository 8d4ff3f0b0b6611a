/*
 * Defines every achievement with a stored rawValue key plus Chinese and English titles and
 * descriptions, an emoji and an ARGB color. Each property is an exhaustive when over the enum.
 * rawValue is the string AchievementStore persists and compares against, so changing one detaches
 * unlocks that are already saved. all is the list the store iterates to build its state and to
 * check conditions, in declaration order.
 */
package com.elnoto.yueliuli.progress

/** Achievement definitions. */
enum class AchievementId(val rawValue: String) {
    /**
     * rawValue strings are the keys written to storage; keep them unique, since the store matches
     * saved entries by exact string and by the prefix rawValue=.
     */
    FirstPractice("first_practice"),
    DiligentStudent("diligent_student"),
    PronunciationMaster("pronunciation_master"),
    ListeningExpert("listening_expert"),
    MemoryMaster("memory_master"),
    Persistence("persistence"),
    StreakThree("streak_three"),
    VocabFlashStarter("vocab_flash_starter"),
    VocabFlashRunner("vocab_flash_runner"),
    VocabFlashExplorer("vocab_flash_explorer"),
    VocabFlashMaster("vocab_flash_master");

    /**
     * A when without else must cover every constant, so a new achievement fails to compile until
     * each property here gives it a value.
     */
    val title: String
        get() = when (this) {
            FirstPractice -> "初次尝试"
            DiligentStudent -> "勤奋学员"
            PronunciationMaster -> "发音达人"
            ListeningExpert -> "听力高手"
            MemoryMaster -> "记忆大师"
            Persistence -> "坚持不懈"
            StreakThree -> "连续打卡"
            VocabFlashStarter -> "速记启程"
            VocabFlashRunner -> "速记快进"
            VocabFlashExplorer -> "速记探索者"
            VocabFlashMaster -> "速记宗师"
        }

    val titleEn: String
        get() = when (this) {
            FirstPractice -> "First Try"
            DiligentStudent -> "Diligent Student"
            PronunciationMaster -> "Pronunciation Master"
            ListeningExpert -> "Listening Expert"
            MemoryMaster -> "Memory Master"
            Persistence -> "Keep Going"
            StreakThree -> "Daily Streak"
            VocabFlashStarter -> "Flash Starter"
            VocabFlashRunner -> "Flash Runner"
            VocabFlashExplorer -> "Flash Explorer"
            VocabFlashMaster -> "Flash Master"
        }

    /**
     * Shown to the user as the unlock condition; the thresholds that actually apply are in
     * AchievementStore.meetsCondition, so a changed number here needs a matching change there.
     */
    val description: String
        get() = when (this) {
            FirstPractice -> "完成第一个学习条目"
            DiligentStudent -> "累计掌握50个学习条目"
            PronunciationMaster -> "跟读获得90分以上"
            ListeningExpert -> "听力挑战连对10题"
            MemoryMaster -> "累计掌握100个学习条目"
            Persistence -> "使用错题强化3次"
            StreakThree -> "累计掌握20个学习条目"
            VocabFlashStarter -> "粤语速记学习满1个词汇"
            VocabFlashRunner -> "粤语速记学习满30个词汇"
            VocabFlashExplorer -> "粤语速记学习满80个词汇"
            VocabFlashMaster -> "粤语速记学习满150个词汇"
        }

    /**
     * English counterpart of description; keep the counts in step with the Chinese text and with
     * meetsCondition.
     */
    val descriptionEn: String
        get() = when (this) {
            FirstPractice -> "Complete your first learning item"
            DiligentStudent -> "Master 50 learning items"
            PronunciationMaster -> "Score 90+ in pronunciation practice"
            ListeningExpert -> "Answer 10 listening questions in a row"
            MemoryMaster -> "Master 100 learning items"
            Persistence -> "Use review mode 3 times"
            StreakThree -> "Master 20 learning items"
            VocabFlashStarter -> "Learn 1 vocab flash word"
            VocabFlashRunner -> "Learn 30 vocab flash words"
            VocabFlashExplorer -> "Learn 80 vocab flash words"
            VocabFlashMaster -> "Learn 150 vocab flash words"
        }

    val emoji: String
        get() = when (this) {
            FirstPractice -> "⭐"
            DiligentStudent -> "📚"
            PronunciationMaster -> "🎤"
            ListeningExpert -> "👂"
            MemoryMaster -> "🧠"
            Persistence -> "🔥"
            StreakThree -> "📅"
            VocabFlashStarter -> "🏁"
            VocabFlashRunner -> "🐇"
            VocabFlashExplorer -> "🗺️"
            VocabFlashMaster -> "🏆"
        }

    /** ARGB color as a Long. */
    val colorLong: Long
        get() = when (this) {
            // Values are 0xAARRGGBB with full alpha; the L suffix makes them Long, because they
            // exceed the positive range of Int.
            FirstPractice -> 0xFFFFD700L
            DiligentStudent -> 0xFF6B8E23L
            PronunciationMaster -> 0xFFFF6B6BL
            ListeningExpert -> 0xFF4ECDC4L
            MemoryMaster -> 0xFF9B59B6L
            Persistence -> 0xFFFF8C00L
            StreakThree -> 0xFFE74C3CL
            VocabFlashStarter -> 0xFF4A90E2L
            VocabFlashRunner -> 0xFF00B894L
            VocabFlashExplorer -> 0xFFF39C12L
            VocabFlashMaster -> 0xFFD35400L
        }

    companion object {
        /**
         * Built once from values(); its order sets the order of the store's achievement list and
         * of its check loop.
         */
        val all: List<AchievementId> = values().toList()
    }
}
