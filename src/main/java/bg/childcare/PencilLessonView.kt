/*
 * A 290dp pencil image that loops through four poses while attached, with a slight rock and bob.
 * One 6.4-second animator drives the pose, the rotation and the vertical offset. The animator is
 * built on attach and dropped on detach, so each reattach starts a fresh loop.
 */
package bg.childcare

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import kotlin.math.PI
import kotlin.math.sin

class PencilLessonView(context: Context) : ImageView(context) {

    private val density = resources.displayMetrics.density

    private val poses = intArrayOf(
        R.drawable.pencil_lesson_wooden_v3,
        R.drawable.pencil_lesson_pointing,
        R.drawable.pencil_lesson_wink,
        R.drawable.pencil_lesson_thumbs_up
    )

    /**
     * Index into poses of the image now shown, so the image is set only when the pose changes.
     */
    private var currentPose = 0
    private var animator: ValueAnimator? = null

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (290 * density).toInt()
        )
        scaleType = ScaleType.FIT_CENTER
        setImageResource(poses[0])
        contentDescription =
            "Le crayon montre l’exercice, fait un clin d’œil et lève le pouce."
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // При Animator duration scale 0 в настройките не стартираме анимацията.
        val animationScale = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        )
        // With animations turned off, the view stays still on the first pose.
        if (animationScale == 0f) return

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 6_400L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float

                // Over 6.4 s this gives pose 0 until 0.96 s, pose 1 until 3.52 s, pose 2 until
                // 4.48 s, pose 3 until 5.76 s, then pose 0 again.
                val pose = when {
                    progress < 0.15f -> 0
                    progress < 0.55f -> 1
                    progress < 0.70f -> 2
                    progress < 0.90f -> 3
                    else -> 0
                }

                if (pose != currentPose) {
                    currentPose = pose
                    setImageResource(poses[pose])
                }

                val phase = progress * PI
                // This is one full sway of ±2.5 degrees per loop, while the bob below makes two
                // ±5dp cycles per loop.
                rotation = sin(phase * 2).toFloat() * 2.5f
                translationY = density * 5f * sin(phase * 4).toFloat()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // The reference is cleared after cancel, so the next attach creates a new animator.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }
}
