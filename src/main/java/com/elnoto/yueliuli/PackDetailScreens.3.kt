package com.elnoto.yueliuli

import androidx.compose.ui.graphics.Color
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind

// Picks the emoji and colours for a pack. Card packs always get the card style; otherwise
// the first topic keyword found in the lowercased id, title and description wins, and packs
// without a known topic fall back to a style for their kind.
private fun packVisual(pack: LearningPack): PackVisual {
    // The fields are lowercased so English keywords match any casing; the single spaces keep the
    // end of one field and the start of the next from joining into a false keyword.
    val text = buildString {
        append(pack.id.lowercase())
        append(' ')
        append(pack.title.lowercase())
        append(' ')
        // A null description adds nothing, so the text ends in a trailing space.
        append(pack.description.orEmpty().lowercase())
    }
    return when {
        // This is checked before any keyword, so a card pack about airports still gets the card
        // style.
        pack.kind == LearningPackKind.Cards -> packVisualThemed("🏷", Color(0xFFFF8C35), Color(0xFFFFF0F6), Color(0xFFFFE8F0))
        // Order decides ties: text naming both an airport and a bank takes the airport style,
        // since the first matching branch wins.
        text.contains("airport") || text.contains("机场") -> packVisualThemed("✈️", Color(0xFF4A90E2), Color(0xFFEAF4FF), Color(0xFFDFF0FF))
        text.contains("bank") || text.contains("银行") -> packVisualThemed("🏦", Color(0xFF3F7C58), Color(0xFFEDF8F0), Color(0xFFE2F2E8))
        text.contains("restaurant") || text.contains("茶餐厅") || text.contains("餐厅") || text.contains("点餐") -> packVisualThemed("🍜", Color(0xFFC77D2B), Color(0xFFFFF4E7), Color(0xFFFFEAD6))
        text.contains("clinic") || text.contains("doctor") || text.contains("pharmacy") || text.contains("诊所") || text.contains("医生") || text.contains("药房") -> packVisualThemed("🏥", Color(0xFFD95C5C), Color(0xFFFFEFEF), Color(0xFFFFE2E2))
        // These are plain substring checks, so "bus" also matches inside words such as "business".
        text.contains("mtr") || text.contains("metro") || text.contains("bus") || text.contains("taxi") || text.contains("地铁") || text.contains("巴士") || text.contains("的士") -> packVisualThemed("🚇", Color(0xFF4F6BD8), Color(0xFFEEF2FF), Color(0xFFE2EAFF))
        text.contains("hotel") || text.contains("酒店") -> packVisualThemed("🏨", Color(0xFF7A56C5), Color(0xFFF3EEFF), Color(0xFFEAE1FF))
        text.contains("office") || text.contains("职场") || text.contains("办公室") -> packVisualThemed("💼", Color(0xFF5B7CFA), Color(0xFFEEF3FF), Color(0xFFE1EBFF))
        text.contains("shopping") || text.contains("mall") || text.contains("便利店") || text.contains("购物") || text.contains("街市") -> packVisualThemed("🛍️", Color(0xFFDA6C8F), Color(0xFFFFF0F5), Color(0xFFFFE5EE))
        text.contains("phone") || text.contains("电话") -> packVisualThemed("📞", Color(0xFF1F9D8B), Color(0xFFEAFBF7), Color(0xFFDDF6F1))
        // "date" also matches inside words like "update", so such packs get this style unless an
        // earlier branch matched.
        text.contains("date") || text.contains("约会") || text.contains("朋友") || text.contains("邻居") || text.contains("问候") || text.contains("介绍") -> packVisualThemed("💞", Color(0xFFE06B8B), Color(0xFFFFEFF4), Color(0xFFFFE2EB))
        text.contains("emergency") || text.contains("投诉") || text.contains("complaint") || text.contains("紧急") -> packVisualThemed("🚨", Color(0xFFE05A47), Color(0xFFFFF0EC), Color(0xFFFFE3DB))
        text.contains("weather") || text.contains("天气") -> packVisualThemed("⛅", Color(0xFF4FA7C8), Color(0xFFEDF9FF), Color(0xFFE1F3FA))
        // The kind fallbacks sit below every keyword, so a phrase pack only gets this style when
        // no topic matched.
        pack.kind == LearningPackKind.Phrases -> packVisualThemed("💬", Color(0xFF2F8FBF), Color(0xFFECF7FF), Color(0xFFE6F7FC))
        pack.kind == LearningPackKind.Dialogues -> packVisualThemed("🎭", Color(0xFF2FA36B), Color(0xFFEBFBF3), Color(0xFFE4F9F0))
        else -> packVisualThemed("✦", Color(0xFFFF8C35), Color.White, Color(0xFFFFF8EF))
    }
}

/**
 * The start and end colours become the two-stop list, in that order.
 */
private fun packVisualThemed(emoji: String, accent: Color, start: Color, end: Color) =
    PackVisual(emoji, listOf(start, end), accent)
