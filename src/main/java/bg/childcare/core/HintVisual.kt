/*
 * Holds the picture for a hint: its kind, its counts and an optional clock hour.
 */
package bg.childcare.core

data class HintVisual(
    val kind: HintVisualKind,
    val leftCount: Int = 0,
    val rightCount: Int = 0,
    val crossedOutCount: Int = 0,
    val clockHour: Int? = null,
)
