/*
 * Deck state whose init rejects empty or duplicate IDs, a cursor outside 0..size, and a last ID
 * not in the deck.
 */
package bg.childcare.core

data class QuestionDeckState(
    val ids: List<String>,
    val cursor: Int = 0,
    val lastDrawnId: String? = null,
    val lastDrawnTopic: String? = null,
) {
    init {
        require(ids.isNotEmpty()) { "Question deck must not be empty" }
        require(ids.distinct().size == ids.size) { "Question deck IDs must be unique" }
        // A cursor equal to the size marks a used-up deck that the next draw reshuffles.
        require(cursor in 0..ids.size) { "Question deck cursor is invalid" }
        require(lastDrawnId == null || ids.contains(lastDrawnId)) {
            "Question deck last ID is invalid"
        }
    }
}
