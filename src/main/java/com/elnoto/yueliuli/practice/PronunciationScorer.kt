/*
 * Scores a spoken attempt against the expected text and returns a PronunciationScore with
 * sub-scores and a feedback line. score normalizes both strings and measures their edit distance
 * with levenshtein. It blends similarity, length coverage and recognizer confidence into a 0–100
 * total, then applies a penalty, a zero cutoff and floors before buildFeedback picks a message.
 * The object holds no mutable state, so calls are independent.
 */
package com.elnoto.yueliuli.practice

object PronunciationScorer {
    /**
     * Code points of the main CJK ideograph block; normalize keeps these besides letters and
     * digits.
     */
    private val cjkRange = 0x4E00..0x9FFF

    /** Score expected content against recognized speech. */
    fun score(expected: String, recognized: String, confidence: Double = 0.75): PronunciationScore {
        val target = normalize(expected)
        val heard = normalize(recognized)
        // Input that is empty after normalizing, such as punctuation only, returns all zeros
        // before any division below.
        if (target.isEmpty() || heard.isEmpty()) {
            return PronunciationScore(0, 0, 0, 0, "没听清，请离麦克风近一点。")
        }

        val targetLength = maxOf(target.length, 1)
        val heardLength = heard.length
        val distance = levenshtein(target, heard)
        val maxLength = maxOf(targetLength, heardLength)
        val editSimilarity = 1.0 - distance.toDouble() / maxOf(maxLength, 1)
        val lengthScore = minOf(heardLength.toDouble() / targetLength, 1.0)
        val clampedConfidence = confidence.coerceIn(0.0, 1.0)
        // Worked example: expected 你好, heard 你, confidence 0.75 gives similarity 0.5, length score
        // 0.5 and a total of 53.75; the floors below lift it to 68.
        var total = (0.60 * editSimilarity + 0.25 * lengthScore + 0.15 * clampedConfidence) * 100.0
        // Hearing less than half the target, e.g. 1 of 4 characters, cuts the blend by a quarter.
        if (targetLength > 1 && heardLength < targetLength * 0.5) total *= 0.75
        // A single wrong character has similarity 0 and is zeroed; longer targets are zeroed at
        // similarity 0.12 or below.
        if (editSimilarity <= if (targetLength == 1) 0.0 else 0.12) total = 0.0
        total = total.coerceIn(0.0, 100.0)
        // Floors run after the clamp and never raise a zeroed score, e.g. a two-character target
        // heard wrongly stays at 0.
        total = when {
            targetLength == 1 && heard == target -> maxOf(total, 90.0)
            targetLength <= 2 && heard.isNotEmpty() && total > 0.0 && total < 62.0 -> 62.0
            // Maps a total in [0, 60) onto 60–72, e.g. 40 becomes 64.8.
            heard.isNotEmpty() && editSimilarity > 0.20 && total < 60.0 -> 60.0 + total / 100.0 * 12.0
            else -> total
        }
        if (heard.isNotEmpty() && editSimilarity >= 0.45 && total < 68.0) total = 68.0
        if (heard.isNotEmpty() && editSimilarity >= 0.65 && total < 76.0) total = 76.0

        val overall = total.toInt().coerceIn(0, 100)
        val feedback = buildFeedback(overall, editSimilarity, recognized, heard)
        return PronunciationScore(
            score = overall,
            accuracy = overall,
            completeness = (overall * 0.9).toInt().coerceIn(0, 100),
            fluency = (lengthScore * 100.0).toInt().coerceIn(0, 100),
            feedback = feedback
        )
    }

    /**
     * Bands are checked top down, so a score of exactly 68 from the floor still gets the
     * read-slower hint rather than the praise line.
     */
    private fun buildFeedback(score: Int, similarity: Double, recognizedRaw: String, recognizedNormalized: String): String = when {
        score > 85 -> "非常标准！完全正确。"
        score > 68 -> "发音不错，继续练习。"
        score > 48 -> "识别为: \"$recognizedRaw\"，继续读慢一点会更稳。"
        recognizedNormalized.isEmpty() -> "没听清，请离麦克风近一点。"
        similarity <= 0.25 -> "差异较大 (识别: $recognizedRaw)，请再试一次。"
        else -> "识别为: \"$recognizedRaw\"，请再试一次。"
    }

    /**
     * Lowercases and drops whitespace and punctuation, so 你好！ and 你好 compare equal.
     */
    private fun normalize(value: String): String = buildString {
        for (char in value.lowercase()) {
            when {
                char.isLetterOrDigit() -> append(char)
                char.code in cjkRange -> append(char)
            }
        }
    }

    private fun levenshtein(left: String, right: String): Int {
        if (left == right) return 0
        if (left.isEmpty()) return right.length
        if (right.isEmpty()) return left.length
        // Rolling two-row edit distance: previous holds the row for the first i characters of
        // left, current is rebuilt each pass and the arrays swap, so the answer sits in previous
        // after the loop; abc against abd gives 1.
        var previous = IntArray(right.length + 1) { it }
        var current = IntArray(right.length + 1)
        for (i in left.indices) {
            current[0] = i + 1
            for (j in right.indices) {
                val substitution = if (left[i] == right[j]) 0 else 1
                current[j + 1] = minOf(current[j] + 1, previous[j + 1] + 1, previous[j] + substitution)
            }
            val swap = previous
            previous = current
            current = swap
        }
        return previous[right.length]
    }
}
