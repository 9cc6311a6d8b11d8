/*
 * Holds an immutable snapshot of one quiz session and works out how many correct answers are still
 * owed, where each wrong answer adds extraTasksPerWrongAnswer to the base requirement.
 */
package bg.childcare.core

import java.util.UUID

data class Session(
    val grade: Int,
    val questions: List<Question>,
    val state: AppState = AppState.LOCKED,
    val index: Int = 0,
    val attempts: Int = 0,
    val granted: Boolean = false,
    val emergencyContact: String? = null,
    val fallbackReason: String? = null,
    val sessionId: String = UUID.randomUUID().toString(),
    val requiredCorrectAnswers: Int = 1,
    val correctAnswers: Int = 0,
    val wrongAnswers: Int = 0,
    val extraTasksPerWrongAnswer: Int = 0,
    val parentRuleVersion: String? = null,
    val grantRevision: Long? = null
) {
    /**
     * Widened to Long before multiplying so large counts cannot overflow Int; for example, 3
     * required, 2 wrong and 2 extra each gives 3 + 2 × 2 = 7.
     */
    val totalRequiredCorrectAnswers: Long
        get() = requiredCorrectAnswers.toLong() + wrongAnswers.toLong() * extraTasksPerWrongAnswer

    /**
     * Clamped at zero, so answering past the target never goes negative; 7 owed with 5 correct
     * leaves 2.
     */
    val remainingCorrectAnswers: Long
        get() = (totalRequiredCorrectAnswers - correctAnswers).coerceAtLeast(0)
}
