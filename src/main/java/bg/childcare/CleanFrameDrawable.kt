/*
 * Draws another drawable over the full bounds but clips away a strip on its left edge, scaled to
 * the drawn size. Alpha and color filter are passed through to the wrapped frame.
 */
package bg.childcare

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class CleanFrameDrawable(
    private val strayEdge: Int,
    private val frame: Drawable
) : Drawable() {

    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        try {
            // The left cut is strayEdge in the frame's own pixels, scaled to the bounds with
            // integer math: width 300, intrinsic 100 and strayEdge 4 give a 12-pixel cut.
            canvas.clipRect(
                bounds.left + bounds.width() * strayEdge / frame.intrinsicWidth,
                bounds.top,
                bounds.right,
                bounds.bottom
            )
            frame.bounds = bounds
            frame.draw(canvas)
        } finally {
            // Restoring the save count in finally removes the clip even if drawing throws.
            canvas.restoreToCount(saveCount)
        }
    }

    override fun setAlpha(alpha: Int) {
        frame.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        frame.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = frame.intrinsicWidth

    override fun getIntrinsicHeight(): Int = frame.intrinsicHeight
}
