/*
 * Turns shape words in learning text into coloured inline pictures. format asks
 * GeometryVisualPolicy for the matching ranges and covers each with a ShapeSpan. The span reserves
 * room on the line through getSize and paints its shape in its own colour through draw, in place
 * of the covered characters.
 */
package bg.childcare.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ReplacementSpan
import bg.childcare.core.GeometryVisualPolicy
import bg.childcare.core.LearningShape
import kotlin.math.ceil

object ColouredLearningShapes {
    fun format(text: String, density: Float, inlinePictures: Boolean = false): CharSequence {
        val tokens = GeometryVisualPolicy.tokens(text, inlinePictures)
        // Without tokens the original string is returned as is, not a spannable copy.
        if (tokens.isEmpty()) return text
        return SpannableString(text).apply {
            tokens.forEach { token ->
                setSpan(ShapeSpan(token.shape, density), token.start, token.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    class ShapeSpan(
        val shape: LearningShape,
        private val density: Float
    ) : ReplacementSpan() {
        private val size = GeometryVisualPolicy.SIZE_DP * density
        /**
         * Segments and rectangles are drawn 45% wider than they are tall.
         */
        private val horizontalScale = if (shape == LearningShape.SEGMENT || shape == LearningShape.RECTANGLE) 1.45f else 1f
        /**
         * Includes 6 dp of padding on each side; at density 2 a rectangle spans 2.9 × SIZE_DP + 24
         * pixels.
         */
        private val width = size * horizontalScale + 12f * density

        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            // Raises the line so the shape plus 8 dp fits above the baseline and leaves 8 dp below
            // it; fm is null when only the width is being measured.
            fm?.apply {
                ascent = -(size + 8f * density).toInt()
                top = ascent
                descent = (8f * density).toInt()
                bottom = descent
            }
            return ceil(width).toInt()
        }

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            // A separate paint is used so the text paint passed in keeps its colour and style.
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = shape.colour
                style = Paint.Style.FILL
            }
            val left = x + 6f * density
            // The bottom of the shape's box sits on the text baseline y.
            val upper = y - size
            val rectangle = RectF(left, upper, left + size * horizontalScale, upper + size)
            when (shape) {
                LearningShape.CIRCLE -> canvas.drawCircle(rectangle.centerX(), rectangle.centerY(), size / 2f, fill)
                LearningShape.SQUARE -> canvas.drawRoundRect(rectangle, 3f * density, 3f * density, fill)
                // Trimmed by 12% of size at top and bottom, so it is 1.45 × size wide and 0.76 ×
                // size tall.
                LearningShape.RECTANGLE -> canvas.drawRoundRect(
                    RectF(rectangle.left, rectangle.top + size * 0.12f, rectangle.right, rectangle.bottom - size * 0.12f),
                    3f * density, 3f * density, fill
                )
                // Apex at the top centre, base along the baseline.
                LearningShape.TRIANGLE -> canvas.drawPath(Path().apply {
                    moveTo(rectangle.centerX(), rectangle.top)
                    lineTo(rectangle.right, rectangle.bottom)
                    lineTo(rectangle.left, rectangle.bottom)
                    close()
                }, fill)
                LearningShape.STAR -> {
                    val path = Path()
                    // Ten vertices alternate between outer radius 0.5 × size and inner radius
                    // 0.225 × size every 36°, starting straight up because canvas y grows
                    // downward, which gives five points.
                    for (index in 0 until 10) {
                        val angle = -Math.PI / 2 + index * Math.PI / 5
                        val radius = if (index % 2 == 0) size * 0.5f else size * 0.225f
                        val px = rectangle.centerX() + (Math.cos(angle) * radius).toFloat()
                        val py = rectangle.centerY() + (Math.sin(angle) * radius).toFloat()
                        if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
                    }
                    path.close()
                    canvas.drawPath(path, fill)
                }
                LearningShape.SEGMENT -> {
                    // drawLine uses the stroke width even with FILL style; the line ends and the
                    // two 5 dp dots sit 5 dp in from the box edges.
                    fill.strokeWidth = 4f * density
                    fill.strokeCap = Paint.Cap.ROUND
                    canvas.drawLine(rectangle.left + 5f * density, rectangle.centerY(), rectangle.right - 5f * density, rectangle.centerY(), fill)
                    canvas.drawCircle(rectangle.left + 5f * density, rectangle.centerY(), 5f * density, fill)
                    canvas.drawCircle(rectangle.right - 5f * density, rectangle.centerY(), 5f * density, fill)
                }
            }
        }
    }
}
