/*
 * Starts an animated image and a sound when a view is attached, and stops both when it is
 * detached. The player lives in a shared reference box, so code holding the same box sees the
 * current player.
 */
package bg.childcare

import android.graphics.drawable.AnimatedImageDrawable
import android.media.MediaPlayer
import android.os.Build
import kotlin.jvm.internal.Ref

class ApprovedResultAttachListener(
    private val animation: Ref.ObjectRef<AnimatedImageDrawable?>,
    private val attachedMusicRef: Ref.ObjectRef<MediaPlayer?>,
    private val activity: MainActivity,
    private val audioResource: Int
) : android.view.View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: android.view.View) {
        // AnimatedImageDrawable exists only from API 28, so older devices skip the animation but
        // still play the sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            animation.element?.start()
        }
        attachedMusicRef.element = MediaPlayer.create(activity, audioResource)?.apply { start() }
    }

    override fun onViewDetachedFromWindow(view: android.view.View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            animation.element?.stop()
        }
        // Releasing and then clearing the ref stops a later detach from releasing the same player
        // twice.
        attachedMusicRef.element?.release()
        attachedMusicRef.element = null
    }
}
