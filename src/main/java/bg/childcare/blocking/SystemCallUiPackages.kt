/*
 * Collects the package names of call-screen apps, meaning the default dialer plus the in-call
 * services that SystemCallUiPolicy accepts, and caches them for five seconds. packages() is
 * synchronized, so callers on different threads share one cache. The set is rebuilt once the cache
 * expires or the default dialer changes.
 */
package bg.childcare.blocking

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import android.telecom.InCallService
import android.telecom.TelecomManager
import bg.childcare.device.SystemCallUiPolicy

internal class SystemCallUiPackages(context: Context) {
    private val context = context.applicationContext
    private var cachedDialer: String? = null
    private var cached = emptySet<String>()
    private var expiresAt = 0L

    @Synchronized
    fun packages(): Set<String> {
        val dialer = context.getSystemService(TelecomManager::class.java).defaultDialerPackage
        val now = SystemClock.elapsedRealtime()
        // A change of default dialer forces a rebuild, even before the cache expires.
        if (now < expiresAt && dialer == cachedDialer) return cached

        val packageManager = context.packageManager
        val result = mutableSetOf<String>()
        // A null or blank dialer adds nothing.
        dialer?.takeIf { it.isNotBlank() }?.let(result::add)
        // If the query fails, the list is treated as empty, so the result may hold only the
        // dialer.
        runCatching {
            @Suppress("DEPRECATION")
            packageManager.queryIntentServices(Intent(InCallService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        }.getOrDefault(emptyList()).forEach { resolveInfo ->
            val info = resolveInfo.serviceInfo ?: return@forEach
            val applicationInfo = info.applicationInfo ?: return@forEach
            // Accepted when signed like the "android" platform package or like the current dialer;
            // any exception counts as false.
            val signedByPlatform = runCatching {
                packageManager.checkSignatures(info.packageName, "android") ==
                    PackageManager.SIGNATURE_MATCH ||
                    (
                        dialer != null &&
                            packageManager.checkSignatures(info.packageName, dialer) ==
                            PackageManager.SIGNATURE_MATCH
                        )
            }.getOrDefault(false)
            // Updated system apps count too, not just untouched system images.
            val trustedSystemPackage =
                (applicationInfo.flags and
                    (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
            val authorized = SystemCallUiPolicy.accepts(
                packageName = info.packageName,
                permission = info.permission,
                ui =
                    info.metaData?.getBoolean(
                        TelecomManager.METADATA_IN_CALL_SERVICE_UI,
                        false
                    ) == true,
                enabled = info.enabled && applicationInfo.enabled,
                exported = info.exported,
                systemApp = trustedSystemPackage,
                trustedSignature = signedByPlatform
            )
            if (authorized) result.add(info.packageName)
        }
        cached = result.toSet()
        cachedDialer = dialer
        // elapsedRealtime is monotonic, so changing the wall clock does not stretch or cut the
        // five seconds.
        expiresAt = now + 5_000L
        return cached
    }
}
