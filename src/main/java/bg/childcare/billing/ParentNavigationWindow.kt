/*
 * Holds one owner's allowed package set for ten minutes from begin, where a new begin replaces any
 * earlier owner. packages clears the set once the clock is outside that span, and cancel clears it
 * only for the matching owner.
 */
package bg.childcare.billing

/** Time-bounded set of packages a parent is allowed to navigate to. */
internal object ParentNavigationWindow {
    private const val TEN_MINUTES = 10 * 60 * 1000L
    private var owner: String? = null
    private var deadline = 0L
    private var started = 0L
    private var targets: Set<String> = emptySet()

    @Synchronized
    fun begin(owner: String, packages: Set<String>, now: Long) {
        this.owner = owner
        started = now
        deadline = now + TEN_MINUTES
        targets = packages.toSet()
    }

    @Synchronized
    fun packages(now: Long): Set<String> {
        // A clock earlier than started also expires the window, so moving time backward cannot
        // extend it.
        if (now < started || now >= deadline) {
            owner = null
            targets = emptySet()
        }
        return targets
    }

    @Synchronized
    fun cancel(owner: String) {
        if (this.owner == owner) {
            this.owner = null
            targets = emptySet()
            deadline = 0L
        }
    }
}
