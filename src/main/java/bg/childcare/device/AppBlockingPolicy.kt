/*
 * Decides blocking in a fixed order: a disabled rule or a protected app never blocks, and a night
 * lock blocks everything else. Otherwise a selected app, or any app in learning mode, is blocked
 * unless a grant is live.
 */
package bg.childcare.device

/** Pure rule deciding whether a foreground app must be blocked. */
object AppBlockingPolicy {
    fun shouldBlock(
        packageName: String,
        selected: Set<String>,
        protected: Set<String>,
        enabled: Boolean,
        grantDeadlineElapsed: Long,
        grantBoot: Int,
        currentBoot: Int,
        nowElapsed: Long,
        learningMode: Boolean = false,
        nightLocked: Boolean = false,
    ): Boolean {
        if (!enabled || packageName in protected) return false
        if (nightLocked) return true
        if (!learningMode && packageName !in selected) return false
        // Long.MAX_VALUE means an unlimited grant; any other deadline counts only within the boot
        // that recorded it.
        val granted = grantDeadlineElapsed == Long.MAX_VALUE ||
            (grantBoot == currentBoot && nowElapsed < grantDeadlineElapsed)
        return !granted
    }
}
