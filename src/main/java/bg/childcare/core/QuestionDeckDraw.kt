/*
 * Holds the drawn IDs in order and the deck state for the next draw.
 */
package bg.childcare.core

data class QuestionDeckDraw(
    val ids: List<String>,
    val next: QuestionDeckState,
)
