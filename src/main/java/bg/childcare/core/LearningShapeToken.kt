/*
 * Ties a LearningShape to start and end integer positions.
 */
package bg.childcare.core

data class LearningShapeToken(
    val start: Int,
    val end: Int,
    val shape: LearningShape,
)
