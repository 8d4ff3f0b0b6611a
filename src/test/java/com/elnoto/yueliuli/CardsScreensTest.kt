/*
 * Checks how buildCardsSeries orders and labels card packs. Packs with known ids come first in a
 * fixed order, whatever the input order, and other packs follow. Blank titles, missing
 * descriptions and emojis are filled in.
 */
package com.elnoto.yueliuli

import com.elnoto.yueliuli.content.LearningItem
import com.elnoto.yueliuli.content.LearningPack
import com.elnoto.yueliuli.content.LearningPackKind
import org.junit.Assert.assertEquals
import org.junit.Test

class CardsScreensTest {
    /**
     * Every item has the same texts, and only the ids and count differ, so itemCount is what the
     * series has to carry through.
     */
    private fun pack(id: String, title: String, description: String?, itemCount: Int) = LearningPack(
        id = id,
        kind = LearningPackKind.Cards,
        title = title,
        subtitle = null,
        description = description,
        sourcePath = "content/cards/$id.json",
        items = List(itemCount) { LearningItem("$id-$it", "早晨", "早上好", "zou2 san4", null, null) },
    )

    @Test
    fun buildCardsSeriesPutsDefinitionSeriesFirstInTheirOrderThenTheOtherPacks() {
        val series = buildCardsSeries(
            listOf(
                pack("kapian_diancanwaimai_01", "点餐", "", 3),
                pack("my_pack", "自选", null, 1),
                pack("kapian_limaoshejiao_01", " ", "礼貌用语", 2),
            ),
            fallbackSubtitle = "粤语卡片",
        )

        assertEquals(listOf("kapian_limaoshejiao_01", "kapian_diancanwaimai_01", "my_pack"), series.map { it.id })
        assertEquals(listOf("礼貌社交", "点餐", "自选"), series.map { it.title })
        // A non-blank description is kept. The empty one gets a known pack's subtitle, and the
        // null one falls back to fallbackSubtitle.
        assertEquals(listOf("礼貌用语", "茶餐厅点单必备", "粤语卡片"), series.map { it.subtitle })
        assertEquals(listOf("👋", "🍜", "✦"), series.map { it.emoji })
        assertEquals(listOf(2, 3, 1), series.map { it.itemCount })
    }
}
