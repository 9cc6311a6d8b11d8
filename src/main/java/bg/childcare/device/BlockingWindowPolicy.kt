/*
 * Works out which app counts as foreground for blocking, either from a snapshot of windows or by
 * updating the last answer as accessibility events arrive.
 */
package bg.childcare.device

import android.view.accessibility.AccessibilityEvent

object BlockingWindowPolicy {
    data class ApplicationWindow(
        val packageName: String,
        val focused: Boolean,
        val active: Boolean,
    )

    /**
     * Call windows win over focused ones, then active ones; a lone window is used only when none
     * match, and several unmatched windows give null.
     */
    fun currentApplication(
        windows: List<ApplicationWindow>,
        callPackages: Set<String>,
    ): String? =
        (
            windows.firstOrNull { it.packageName in callPackages }
                ?: windows.firstOrNull { it.focused }
                ?: windows.firstOrNull { it.active }
                ?: windows.singleOrNull()
            )?.packageName

    /**
     * If any of these bits is set in an event's content change types, the previous foreground is
     * kept.
     */
    private const val PANE_CHANGES = AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED or
        AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED or
        AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_TITLE

    fun nextForeground(
        previous: String?,
        eventPackage: String,
        navigationPackages: Set<String>,
        contentChangeTypes: Int = 0,
        eventUptimeMillis: Long = Long.MAX_VALUE,
        protectedNavigationUptimeMillis: Long = 0L,
    ): String? {
        // Events at or before the protected navigation time keep the previous app; a time of 0
        // turns this check off.
        if (
            (
                protectedNavigationUptimeMillis != 0L &&
                    eventUptimeMillis <= protectedNavigationUptimeMillis
                ) ||
            (contentChangeTypes and PANE_CHANGES) != 0
        )
            return previous
        // Only navigation packages can become foreground; previous "a" with event "b" outside
        // navigationPackages stays "a".
        return if (eventPackage in navigationPackages) eventPackage else previous
    }
}
