package bg.childcare

import android.animation.ObjectAnimator

/**
 * Cancels the idle animator and the optional writing animator when the view is detached. Attaching
 * does nothing.
 */
class HelperAnimatorDetachListener(
    private val idle: ObjectAnimator,
    private val writing: ObjectAnimator?
) : android.view.View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: android.view.View) = Unit
    override fun onViewDetachedFromWindow(view: android.view.View) {
        idle.cancel()
        writing?.cancel()
    }
}
