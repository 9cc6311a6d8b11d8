/*
 * Lists the picture kinds a hint can show as its visual aid.
 */
package bg.childcare.core

enum class HintVisualKind {
    APPLES,
    STRAWBERRIES,
    CARROTS,
    CLOCK,
    LETTER_BLOCKS,
    SHAPES,
}
