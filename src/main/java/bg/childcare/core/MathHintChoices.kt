/*
 * Builds four multiple-choice answers for math questions in grades 1 to 6 whose answer is a number
 * or fraction, returning null when choices can't be offered. forQuestion filters the question,
 * asks fractionChoices or decimalChoices for three distractors, and places the real answer at the
 * requested slot. Both helpers shift the answer's whole value by small and large offsets;
 * decimalChoices works on scaled integers and formats them back with formatDecimal.
 */
package bg.childcare.core

import kotlin.math.absoluteValue
import kotlin.math.max

object MathHintChoices {
    fun forQuestion(question: Question, correctPosition: Int): List<String>? {
        if (question.subject != "math" || question.grade !in 1..6 ||
            question.answerType !in setOf("number", "fraction")) return null
        val answer = question.answer.trim()
        // Choices are only offered when every accepted answer is the same value as the answer.
        if (question.acceptedAnswers.isEmpty() || !question.acceptedAnswers.all { it.trim() == answer }) return null
        // The elvis applies only to the decimal branch; a failed fraction parse gives an empty
        // list, which the size check below rejects.
        val distractors = if ('/' in answer) fractionChoices(answer) else decimalChoices(answer) ?: return null
        // Requires three distractors that differ from each other and from the answer.
        if (distractors.size != 3 || (distractors + answer).toSet().size != 4) return null
        // floorMod maps any Int into 0..3, e.g. -1 becomes 3 and 5 becomes 1.
        val safePosition = Math.floorMod(correctPosition, 4)
        // With slot 1 the result is d0, answer, d1, d2; later distractors shift right past the
        // answer.
        return (0..3).map { index ->
            if (index == safePosition) answer else distractors[if (index < safePosition) index else index - 1]
        }
    }

    private fun fractionChoices(answer: String): List<String> {
        val parts = answer.split('/')
        if (parts.size != 2) return emptyList()
        val numerator = parts[0].toIntOrNull() ?: return emptyList()
        val denominator = parts[1].toIntOrNull() ?: return emptyList()
        if (numerator !in 0..100_000 || denominator !in 1..100_000) return emptyList()
        // The denominator is kept and nothing is reduced; "3/4" gives 2/4, 5/4 and 13/4.
        val values = listOf(
            if (numerator > 0) numerator - 1 else 1,
            numerator + max(2, numerator / 2),
            numerator + max(10, max(denominator * 2, numerator * 2))
        )
        return values.map { "$it/$denominator" }
    }

    private fun decimalChoices(answer: String): List<String>? {
        val normalized = answer.replace(',', '.')
        if (!normalized.matches(Regex("-?\\d+(\\.\\d{1,3})?"))) return null
        // Scale is the count of digits after the point, 0 to 3.
        val scale = normalized.substringAfter('.', "").length
        val multiplier = listOf(1L, 10L, 100L, 1_000L)[scale]
        // unscaled is the value times the multiplier, e.g. "2,5" gives 25.
        val unscaled = normalized.replace(".", "").toLongOrNull() ?: return null
        if (unscaled > 100_000L * multiplier || unscaled < -100_000L * multiplier) return null
        // For 25 at scale 1: 24, 25+12=37 and 25+100=125, shown as "2,4", "3,7" and "12,5"; for
        // -0.5 (-5) they are -0.4, -0.3 and 9.5.
        val values = listOf(
            if (unscaled > 0) unscaled - 1 else unscaled + 1,
            unscaled + max(2L, unscaled.absoluteValue / 2),
            unscaled + max(multiplier * 10L, unscaled.absoluteValue * 2L)
        )
        // Distractors use the same decimal separator the answer was written with.
        val separator = if (',' in answer) ',' else '.'
        return values.map { it.formatDecimal(scale, multiplier, separator) }
    }

    /**
     * Splits the absolute value into whole and fraction parts and zero-pads the fraction, so 1005
     * at scale 3 prints "1.005".
     */
    private fun Long.formatDecimal(scale: Int, multiplier: Long, separator: Char) = if (scale == 0) toString() else {
        val sign = if (this < 0) "-" else ""
        "$sign${absoluteValue / multiplier}$separator${(absoluteValue % multiplier).toString().padStart(scale, '0')}"
    }
}
