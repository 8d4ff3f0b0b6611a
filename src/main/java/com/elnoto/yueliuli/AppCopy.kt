/*
 * Holds every piece of user-facing text the app shows, in Simplified Chinese and English, and
 * supplies it to Compose through a composition local. Each AppCopy instance pairs fixed strings
 * with small formatter lambdas that build counts and progress text from numbers. The English
 * instance is built by copying the Chinese one, so both always share the same set of fields. A
 * separate helper turns a stored Jyutping string into what the learner's settings allow to be
 * shown: nothing, the full romanisation, or the romanisation without tone digits.
 */
package com.elnoto.yueliuli

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.elnoto.yueliuli.progress.AppDisplayLanguage
import com.elnoto.yueliuli.progress.LocalLearningSettings

/**
 * Any composable reading this without an enclosing provider gets the Chinese copy. Because it is
 * compositionLocalOf, readers recompose when a provider supplies a different instance, such as
 * after a language switch.
 */
val LocalAppCopy: ProvidableCompositionLocal<AppCopy> = compositionLocalOf { AppCopy.zh }

/**
 * Matches any single digit 0-9. It is not limited to tones 1 to 6, so every digit in the string is
 * stripped.
 */
private val JYUTPING_TONE_NUMBER_REGEX = Regex("\\d")

/**
 * Always returns a String, never null. An empty result means the caller should show no
 * romanisation at all.
 */
fun displayedPronunciation(pronunciation: String, settings: LocalLearningSettings): String {
    // Hiding Jyutping wins over the tone setting, so showToneNumbers has no effect while
    // showJyutping is off.
    if (!settings.showJyutping) return ""
    // With tone numbers off, the digits are removed and the spacing is left as it was. For
    // example, "nei5 hou2" becomes "nei hou".
    return if (settings.showToneNumbers) pronunciation else pronunciation.replace(JYUTPING_TONE_NUMBER_REGEX, "")
}

/**
 * Being a data class lets the English copy start from the Chinese one and override fields through
 * copy. Argument order differs between formatters: completedLessons takes (completed, total),
 * topicCompleted takes (name, learned, total), but itemCountLearned takes (total, learned). In
 * English, completedLessons(3, 10) gives "3/10 lessons completed" and itemCountLearned(20, 5)
 * gives "20 items · 5 learned". loadedOverview takes (packs, cards, vocab, audio) in that order.
 */
data class AppCopy(
    val language: AppDisplayLanguage,
    val loadingLocalContent: String,
    val contentLoadFailed: String,
    val back: String,
    val listBack: String,
    val seriesBack: String,
    val courseBack: String,
    val planBack: String,
    val exit: String,
    val studyTab: String,
    val translationTab: String,
    val profileTab: String,
    val dailyQuote: String,
    val learnedItems: String,
    val checkedInToday: String,
    val keepGoingToday: String,
    val notStudiedToday: String,
    val beginnerLayer: String,
    val beginnerLayerSubtitle: String,
    val basicsTitle: String,
    val basicsSubtitle: String,
    val memoryLayer: String,
    val memoryLayerSubtitle: String,
    val vocabTitle: String,
    val vocabSubtitle: String,
    val cardsTitle: String,
    val cardsSubtitle: String,
    val applicationLayer: String,
    val applicationLayerSubtitle: String,
    val phrasesTitle: String,
    val phrasesSubtitle: String,
    val dialoguesTitle: String,
    val dialoguesSubtitle: String,
    val immersionLayer: String,
    val immersionLayerSubtitle: String,
    val poetryTitle: String,
    val poetrySubtitle: String,
    val continueLearning: String,
    val all: String,
    val contentOverview: String,
    val learningPath: String,
    val basicsPathSubtitle: String,
    val completedLessons: (Int, Int) -> String,
    val topicCompleted: (String, Int, Int) -> String,
    val seriesCount: (Int) -> String,
    val itemCountLearned: (Int, Int) -> String,
    val startLearning: String,
    val seriesContent: String,
    val noLearningHistory: String,
    val emptyLearningHint: String,
    val loadedOverview: (Int, Int, Int, Int) -> String,
    val parseErrors: (Int) -> String,
    val my: String,
    val learningOverview: String,
    val streak: String,
    val mastered: String,
    val opened: String,
    val days: String,
    val words: String,
    val packsUnit: String,
    val quickAccess: String,
    val settings: String,
    val aboutSupport: String,
    val displayLanguage: String,
    val simplifiedChinese: String,
    val english: String,
    val showJyutping: String,
    val toneNumbers: String,
    val autoPlayAudio: String,
    val learningReminder: String,
    val on: String,
    val off: String,
) {
    // Companion properties initialise in the order they are written. zh must stay above en,
    // because en reads zh while being built.
    companion object {
        /**
         * Serves as the default for LocalAppCopy and as the fallback from forLanguage. It is also
         * the base that en copies, so text added here becomes the default for English too.
         */
        val zh = AppCopy(
            language = AppDisplayLanguage.SimplifiedChinese,
            loadingLocalContent = "正在加载本地内容...",
            contentLoadFailed = "内容加载失败",
            back = "‹ 返回",
            listBack = "‹ 列表",
            seriesBack = "‹ 系列",
            courseBack = "‹ 课程",
            planBack = "‹ 计划",
            exit = "退出",
            studyTab = "学习",
            translationTab = "翻译",
            profileTab = "我的",
            dailyQuote = "每日一句",
            learnedItems = "条已学",
            checkedInToday = "今日已打卡",
            keepGoingToday = "今天已打卡，继续保持。",
            notStudiedToday = "今天还没学习哦~",
            beginnerLayer = "入门层",
            beginnerLayerSubtitle = "先打基础，再往下走会更顺",
            basicsTitle = "粤语入门",
            basicsSubtitle = "从发音到基础表达，先建立最稳的底子",
            memoryLayer = "记忆层",
            memoryLayerSubtitle = "先记词，再抓高频表达",
            vocabTitle = "粤语速记",
            vocabSubtitle = "10 秒抓住最常用表达",
            cardsTitle = "主题词卡",
            cardsSubtitle = "按主题积累高频词汇",
            applicationLayer = "应用层",
            applicationLayerSubtitle = "把词汇放进真实沟通场景",
            phrasesTitle = "场景短语",
            phrasesSubtitle = "按真实场景快速开口",
            dialoguesTitle = "情景对话",
            dialoguesSubtitle = "练回应、接话和语气",
            immersionLayer = "沉浸层",
            immersionLayerSubtitle = "让诗句在语感里变得好听、好记",
            poetryTitle = "诗词朗读",
            poetrySubtitle = "用粤语读诗词，感受声韵与意境",
            continueLearning = "继续学习",
            all = "全部",
            contentOverview = "内容概览",
            learningPath = "学习路径",
            basicsPathSubtitle = "粤语入门 · 从声调、声母、韵母到基础数字时间",
            completedLessons = { completed, total -> "已完成 $completed/$total 课程" },
            topicCompleted = { name, learned, total -> "$name · $learned/$total 完成" },
            seriesCount = { total -> "$total 个系列" },
            itemCountLearned = { total, learned -> "共 $total 条 · 已学 $learned" },
            startLearning = "开始学习",
            seriesContent = "系列内容",
            noLearningHistory = "还没有学习记录",
            emptyLearningHint = "开始学习后这里会显示你的进度",
            loadedOverview = { packs, cards, vocab, audio ->
                "已加载 $packs 个内容包：${cards} 个卡片包，${vocab} 个速记词包。可播放音频 $audio 条。"
            },
            parseErrors = { errors -> "解析错误 $errors 个。" },
            my = "我的",
            learningOverview = "学习进度概览",
            streak = "连续学习",
            mastered = "已掌握",
            opened = "已打开",
            days = "天",
            words = "词",
            packsUnit = "包",
            quickAccess = "快捷入口",
            settings = "设置",
            aboutSupport = "关于与支持",
            displayLanguage = "显示语言",
            simplifiedChinese = "简体中文",
            english = "English",
            showJyutping = "显示粤拼",
            toneNumbers = "声调数字 (1-6)",
            autoPlayAudio = "自动播放发音",
            learningReminder = "学习提醒",
            on = "开启",
            off = "关闭",
        )

        /**
         * Any field left out of this copy call would keep its Chinese value in the English UI.
         * When a field is added to AppCopy, it needs an English override here as well as a value
         * in zh.
         */
        val en = zh.copy(
            language = AppDisplayLanguage.English,
            loadingLocalContent = "Loading local content...",
            contentLoadFailed = "Content failed to load",
            back = "‹ Back",
            listBack = "‹ List",
            seriesBack = "‹ Series",
            courseBack = "‹ Course",
            planBack = "‹ Plan",
            exit = "Exit",
            studyTab = "Study",
            translationTab = "Translate",
            profileTab = "Me",
            dailyQuote = "Daily Phrase",
            learnedItems = "learned",
            checkedInToday = "Checked in",
            keepGoingToday = "Checked in today. Keep going.",
            notStudiedToday = "No study session yet today.",
            beginnerLayer = "Beginner",
            beginnerLayerSubtitle = "Start with the basics before moving on",
            basicsTitle = "Cantonese Basics",
            basicsSubtitle = "Build a solid foundation from sounds to core expressions",
            memoryLayer = "Memory",
            memoryLayerSubtitle = "Memorize words, then high-frequency expressions",
            vocabTitle = "Vocab Flash",
            vocabSubtitle = "Catch high-frequency phrases in 10 seconds",
            cardsTitle = "Topic Cards",
            cardsSubtitle = "Build vocabulary by real-life themes",
            applicationLayer = "Application",
            applicationLayerSubtitle = "Use words in real communication contexts",
            phrasesTitle = "Scene Phrases",
            phrasesSubtitle = "Speak quickly in real situations",
            dialoguesTitle = "Dialogues",
            dialoguesSubtitle = "Practice replies, turn-taking, and tone",
            immersionLayer = "Immersion",
            immersionLayerSubtitle = "Feel the rhythm through recitation",
            poetryTitle = "Poetry Recitation",
            poetrySubtitle = "Read poetry in Cantonese and feel the sound",
            continueLearning = "Continue Learning",
            all = "All",
            contentOverview = "Content Overview",
            learningPath = "Learning Path",
            basicsPathSubtitle = "Cantonese Basics · tones, initials, finals, numbers, and time",
            completedLessons = { completed, total -> "$completed/$total lessons completed" },
            topicCompleted = { name, learned, total -> "$name · $learned/$total completed" },
            seriesCount = { total -> "$total series" },
            itemCountLearned = { total, learned -> "$total items · $learned learned" },
            startLearning = "Start Learning",
            seriesContent = "Series Content",
            noLearningHistory = "No learning history yet",
            emptyLearningHint = "Your progress will appear here after you start learning",
            loadedOverview = { packs, cards, vocab, audio ->
                "Loaded $packs packs: $cards card packs, $vocab flash packs, $audio playable audio items."
            },
            parseErrors = { errors -> "$errors parse errors." },
            my = "Me",
            learningOverview = "Learning progress",
            streak = "Streak",
            mastered = "Mastered",
            opened = "Opened",
            days = "days",
            words = "words",
            packsUnit = "packs",
            quickAccess = "Quick Access",
            settings = "Settings",
            aboutSupport = "About & Support",
            displayLanguage = "Display Language",
            simplifiedChinese = "Simplified Chinese",
            english = "English",
            showJyutping = "Show Jyutping",
            toneNumbers = "Tone Numbers (1-6)",
            autoPlayAudio = "Auto-play Audio",
            learningReminder = "Learning Reminder",
            on = "On",
            off = "Off",
        )

        /**
         * Anything that does not report isEnglish, including any display language added later,
         * falls back to the Chinese copy. The choice depends only on isEnglish, so a new
         * language needs its own branch here as well as its own instance.
         */
        fun forLanguage(language: AppDisplayLanguage): AppCopy =
            if (language.isEnglish) en else zh
    }
}
