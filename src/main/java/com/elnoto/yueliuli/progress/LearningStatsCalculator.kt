/*
 * Builds LearningStats from the given packs, counting only learned keys that match a current
 * packId:itemId pair, so stored keys for items no longer present are not counted.
 */
package com.elnoto.yueliuli.progress

import com.elnoto.yueliuli.content.LearningPack

object LearningStatsCalculator {
    fun calculate(packs: List<LearningPack>, learnedItemKeys: Set<String>): LearningStats {
        val itemCount = packs.sumOf { it.items.size }
        // An item counts as audio only when both its audio and that audio's url are non-null.
        val audioCount = packs.sumOf { pack -> pack.items.count { item -> item.audio?.url != null } }
        val validKeys = packs.flatMap { pack ->
            pack.items.map { item -> "${pack.id}:${item.id}" }
        }.toSet()
        return LearningStats(
            packCount = packs.size,
            itemCount = itemCount,
            learnedCount = learnedItemKeys.count { it in validKeys },
            audioCount = audioCount,
        )
    }
}
