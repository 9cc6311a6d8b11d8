/*
 * install wires three listeners onto a screen shell. The insets listener pads the shell for the
 * system bars and the keyboard and tracks keyboard visibility. When a companion view is given, it
 * also saves the scroll offset as the keyboard shows and restores it when the keyboard hides. A
 * global layout listener re-reveals the focused field whenever it or its companion is clipped,
 * sharing the imeVisible and scrollBeforeIme locals with the insets listener, and the attach
 * listener adds and removes it as the shell joins and leaves a window.
 */
package bg.childcare.ui

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max

/** Keeps the field being typed visible above the keyboard, together with its companion view. */
object ScreenInputVisibility {
    fun install(shell: View, scroll: ScrollView, inputCompanion: View? = null) {
        var imeVisible = false
        var scrollBeforeIme: Int? = null

        ViewCompat.setOnApplyWindowInsetsListener(shell) { view, insets ->
            val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Below Android 11 the keyboard height is not added to the padding, so only the system
            // bar bottom applies.
            val animatedImeBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ime.bottom else 0
            val wasVisible = imeVisible
            imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            if (inputCompanion != null && imeVisible && !wasVisible) {
                // Remember the scroll position from before the keyboard appeared.
                scrollBeforeIme = scroll.scrollY
            }
            // For example, a 48 px navigation bar and an 800 px keyboard give 800 px of bottom
            // padding.
            view.setPadding(system.left, system.top, system.right, maxOf(system.bottom, animatedImeBottom))
            // Posting lets the new padding lay out first, and the lambda hands reveal the
            // visibility that holds when it runs.
            if (imeVisible) scroll.post { reveal(scroll, inputCompanion) { imeVisible } }
            else if (wasVisible) {
                val saved = scrollBeforeIme
                scrollBeforeIme = null
                if (saved != null) scroll.post {
                    // Restores the offset only if the keyboard stayed hidden and focus is still on
                    // a text field.
                    if (!imeVisible && scroll.findFocus() is EditText) scroll.scrollTo(0, saved)
                }
            }
            // Insets are returned unconsumed so child views still receive them.
            insets
        }

        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val editText = scroll.findFocus() as? EditText ?: return@OnGlobalLayoutListener
            if (!editText.isShown || scroll.height <= 0 || editText.height <= 0) return@OnGlobalLayoutListener
            val companion = companionFor(inputCompanion, { imeVisible }, editText)
            if (!fullyVisible(editText) || (companion != null && !fullyVisible(companion))) {
                scroll.post { reveal(scroll, inputCompanion) { imeVisible } }
            }
        }
        var observer: ViewTreeObserver? = null
        shell.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                observer = view.viewTreeObserver
                observer?.addOnGlobalLayoutListener(listener)
                ViewCompat.requestApplyInsets(view)
            }

            override fun onViewDetachedFromWindow(view: View) {
                // Removing from a dead observer throws, hence the isAlive check on the instance
                // saved at attach.
                observer?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener)
                observer = null
            }
        })
    }

    private fun companionFor(companion: View?, imeVisible: () -> Boolean, field: EditText): View? {
        // The same parent is required because reveal subtracts the two views' bottom coordinates.
        return if (companion != null && imeVisible() && companion.isShown && companion.parent === field.parent) companion else null
    }

    private fun fullyVisible(view: View): Boolean {
        val visible = Rect()
        // Only height is compared, so a view clipped at its top or bottom counts as not fully
        // visible.
        return view.getGlobalVisibleRect(visible) && visible.height() >= view.height
    }

    // Places the active field, including its whole bottom edge and any companion,
    // inside the resized viewport.
    private fun reveal(scroll: ScrollView, companion: View?, imeVisible: () -> Boolean) {
        if (!scroll.isAttachedToWindow) return
        val field = scroll.findFocus() as? EditText ?: return
        if (!field.isShown || !field.hasWindowFocus()) return
        val margin = (24f * field.resources.displayMetrics.density).toInt()
        val companionTrim = companionFor(companion, imeVisible, field)?.let { it.bottom - field.bottom } ?: 0
        val maxScrollY = (scroll.height - field.height).coerceAtLeast(0)
        // Capped so field plus trim fits the viewport height when the field fits; at density 3 the
        // margin is 72 px, a companion 150 px lower raises it to 150, and a 1000 px scroll with a
        // 900 px field caps it at 100.
        val lowerTrim = max(margin, companionTrim).coerceAtMost(maxScrollY)
        // Passing true asks for an immediate scroll without animation.
        field.requestRectangleOnScreen(Rect(0, 0, field.width, field.height + lowerTrim), true)
    }
}
