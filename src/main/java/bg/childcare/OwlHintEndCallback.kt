/*
 * Hides the owl hint once its animation ends, but only while the view is still attached.
 */
package bg.childcare

import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.widget.ImageView

class OwlHintEndCallback(
    private val owlHint: ImageView
) : Animatable2.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable) {
        // A detached view is left as it is.
        if (owlHint.isAttachedToWindow) {
            owlHint.visibility = android.view.View.GONE
        }
    }
}
