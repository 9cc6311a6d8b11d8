/*
 * Resets a view's Y rotation when a spin animation ends and then runs the caller's callback.
 */
package bg.childcare

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ImageView

class SpinEndListener(
    private val view: ImageView,
    private val onSpinFinished: () -> Unit
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // This also runs when the spin is cancelled, because cancel triggers onAnimationEnd too.
        view.rotationY = 0f
        onSpinFinished()
    }
}
