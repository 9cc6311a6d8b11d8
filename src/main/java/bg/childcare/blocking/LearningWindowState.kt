/*
 * Counts the learning screen as active only when resumed and, where required, also top-resumed.
 */
package bg.childcare.blocking

internal class LearningWindowState(private val requiresTopResumed: Boolean) {
    var resumed = false
    var topResumed = false

    val active: Boolean
        get() = resumed && (!requiresTopResumed || topResumed)
}
