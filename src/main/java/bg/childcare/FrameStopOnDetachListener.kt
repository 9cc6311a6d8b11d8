/*
 * Stops a frame animation when its view leaves the window. Reattaching does not restart it.
 */
package bg.childcare

import android.graphics.drawable.AnimationDrawable

class FrameStopOnDetachListener(
    private val frames: AnimationDrawable
) : android.view.View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: android.view.View) = Unit

    override fun onViewDetachedFromWindow(view: android.view.View) {
        frames.stop()
    }
}
