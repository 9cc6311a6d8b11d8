/*
 * Maps each term to its fixed week numbers; any other term throws.
 */
package bg.childcare.core

object Grade1WeekPolicy {
    fun range(term: Int): IntRange = when (term) {
        1 -> 1..18
        2 -> 19..32
        else -> throw IllegalArgumentException("INVALID_TERM")
    }

    /**
     * Example: term 2 with week 5 snaps to 19.
     */
    fun normalize(term: Int, week: Int): Int = if (week in range(term)) week else range(term).first
}
