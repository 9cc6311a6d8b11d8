/*
 * Caps content width on wide screens and tells callers when that narrower column applies.
 */
package bg.childcare.core

/** Responsive-layout rules independent from Android framework classes. */
object TabletLayoutPolicy {
    const val TABLET_BREAKPOINT_DP = 600
    const val MAX_CONTENT_WIDTH_DP = 720

    /**
     * Example: 1000 dp gives 720, 650 gives 650 and 400 gives 400; a width of zero or less throws.
     */
    fun contentWidthDp(screenWidthDp: Int): Int {
        require(screenWidthDp > 0) { "INVALID_SCREEN_WIDTH" }
        return if (screenWidthDp >= TABLET_BREAKPOINT_DP) minOf(screenWidthDp, MAX_CONTENT_WIDTH_DP)
        else screenWidthDp
    }

    fun usesConstrainedColumn(screenWidthDp: Int): Boolean =
        screenWidthDp >= TABLET_BREAKPOINT_DP
}
