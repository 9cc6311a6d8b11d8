/*
 * Plays the owl hint animation and voice while the view is attached, and releases the player on
 * detach. The player is stored in a shared reference box.
 */
package bg.childcare

import android.graphics.drawable.AnimatedImageDrawable
import android.media.MediaPlayer
import android.os.Build
import kotlin.jvm.internal.Ref

class OwlHintAttachListener(
    private val animatedOwl: AnimatedImageDrawable?,
    private val attachedMusicRef: Ref.ObjectRef<MediaPlayer?>,
    private val activity: MainActivity
) : android.view.View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: android.view.View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            animatedOwl?.start()
        }
        // MediaPlayer.create returns null if the sound cannot be prepared, so the ref stays null
        // and nothing plays.
        attachedMusicRef.element = MediaPlayer.create(activity, R.raw.owl_hint_voice)?.apply { start() }
    }

    override fun onViewDetachedFromWindow(view: android.view.View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            animatedOwl?.stop()
        }
        // Clearing the ref after release keeps later code from using a released player.
        attachedMusicRef.element?.release()
        attachedMusicRef.element = null
    }
}
