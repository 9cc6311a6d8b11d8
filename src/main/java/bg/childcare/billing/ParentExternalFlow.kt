package bg.childcare.billing

/** Keeps the PIN boundary fail-closed while holding external actions for a bounded time. */
internal class ParentExternalFlow(private val now: () -> Long) {
    private val pending = ArrayDeque<() -> Unit>()
    private var deadline = 0L

    fun begin() {
        // Discards actions from an earlier flow before starting a new window.
        cancel()
        deadline = now() + TEN_MINUTES
    }

    fun active(): Boolean {
        // Expiry discards held actions rather than running them later.
        if (deadline > 0 && now() >= deadline) cancel()
        return deadline > 0
    }

    /** Defers a late external-app callback until the overlay is unlocked. */
    fun receive(unlocked: Boolean, action: () -> Unit) {
        if (!active()) return
        if (unlocked) {
            // The flow ends before the action runs, so later callbacks are ignored.
            deadline = 0
            action()
        } else if (pending.size < MAX_PENDING_ACTIONS) {
            pending.addLast(action)
        } else {
            // Fail closed without leaving an external action silently queued behind the PIN boundary.
            cancel()
        }
    }

    fun resumeAfterPin() {
        if (!active()) return
        // The queue is copied then cleared, so re-entrant actions see it empty.
        val actions = pending.toList()
        pending.clear()
        if (actions.isNotEmpty()) deadline = 0
        actions.forEach { it() }
    }

    fun cancel() {
        deadline = 0
        pending.clear()
    }

    private companion object {
        const val TEN_MINUTES = 10 * 60 * 1000L
        const val MAX_PENDING_ACTIONS = 8
    }
}
