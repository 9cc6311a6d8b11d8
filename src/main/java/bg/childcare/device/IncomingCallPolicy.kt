/*
 * Allows opening a call notification only when a default dialer is set and the notification comes
 * from a trusted call package that also created it. API 31 and above needs an activity, 26 to 30
 * needs full-screen, and below 26 it is never allowed.
 */
package bg.childcare.device

import android.app.Notification
import android.os.Build

object IncomingCallPolicy {
    fun canOpen(
        defaultDialer: String?,
        eventPackage: String?,
        category: String?,
        creatorPackage: String?,
        activity: Boolean,
        api: Int = Build.VERSION_CODES.S,
        fullScreen: Boolean = false,
        trustedCallPackages: Set<String> = setOfNotNull(defaultDialer),
    ): Boolean = !defaultDialer.isNullOrBlank() &&
        eventPackage in trustedCallPackages &&
        category == Notification.CATEGORY_CALL &&
        creatorPackage == eventPackage &&
        if (api >= Build.VERSION_CODES.S) activity else api >= Build.VERSION_CODES.O && fullScreen
}
