/*
 * Holds an id list plus QuestionDeckState values keyed by string.
 */
package bg.childcare.core

data class OrderedMathDraw(
    val ids: List<String>,
    val queues: Map<String, QuestionDeckState>
)
