/*
 * Shapes for learning content, each paired with an ARGB colour packed into an Int.
 */
package bg.childcare.core

enum class LearningShape(val colour: Int) {
    /**
     * The hex literals exceed the Int range, so toInt keeps their bits as a negative Int.
     */
    CIRCLE(0xFF2387D6.toInt()),
    STAR(0xFFE59400.toInt()),
    SQUARE(0xFF22A569.toInt()),
    TRIANGLE(0xFF9064D7.toInt()),
    RECTANGLE(0xFFF28537.toInt()),
    SEGMENT(0xFF1E9FBC.toInt()),
}
