package bg.childcare.blocking

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import bg.childcare.billing.CloudPurchasePolicy
import bg.childcare.billing.cloud.ParentCloud
import bg.childcare.core.GoodNightSchedule
import bg.childcare.core.GoodNightWindow
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.Session
import bg.childcare.core.defaultParentSettings
import bg.childcare.device.AccessGrant
import bg.childcare.device.AccessGrantPolicy
import bg.childcare.device.AppBlockingPolicy
import bg.childcare.device.DeviceAccessController
import bg.childcare.device.LearningAccessPolicy
import java.time.ZonedDateTime

/**
 * State of the learning lock. A grant is an elapsedRealtime deadline with the boot it was made
 * in (Long.MAX_VALUE: no limit); the epoch moves by one on every grant and every revoke.
 */
class AppBlockingStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("app_blocking", Context.MODE_PRIVATE)
    val diagnostics: SharedPreferences =
        context.getSharedPreferences("app_blocking_diagnostics", Context.MODE_PRIVATE)

    val enabled: Boolean get() = prefs.getBoolean(ENABLED, false)
    val learningMode: Boolean get() = prefs.getBoolean(LEARNING_MODE, false)
    val epoch: Long get() = prefs.getLong(EPOCH, 0L)

    /** Enforcement needs the cloud's entitlement; nothing else passes this check. */
    val cloudAllowsRestriction: Boolean
        get() = ParentCloud.manager(context).let { CloudPurchasePolicy.mayRestrict(it.configured, it.hasEntitlement()) }

    val goodNightWindow: GoodNightWindow? get() = schedule().window(ZonedDateTime.now())

    private fun settings() = ParentSettingsStore(context).loadOrDefault(defaultParentSettings)

    private fun schedule() = settings().let {
        GoodNightSchedule(it.goodNightEnabled, it.goodNightStartHour, it.goodNightEndHour)
    }

    private fun boot() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

    private fun policyBlocks(
        packageName: String,
        protected: Set<String>,
        enabled: Boolean,
        learningMode: Boolean,
        nightLocked: Boolean,
    ) = AppBlockingPolicy.shouldBlock(
        packageName, emptySet(), protected, enabled,
        prefs.getLong(DEADLINE, 0L), prefs.getInt(BOOT, 0), boot(), SystemClock.elapsedRealtime(),
        learningMode, nightLocked,
    )

    internal fun blocks(packageName: String, protected: Set<String>): Boolean =
        policyBlocks(packageName, protected, enabled, learningMode, goodNightWindow != null)

    fun granted(): Boolean = synchronized(lock) {
        val live = !policyBlocks("", emptySet(), enabled = true, learningMode = true, nightLocked = false)
        // An ended grant counts as revoked, so relock and the saved session see a new epoch.
        if (!live && prefs.contains(DEADLINE)) revokeGrant()
        live
    }

    /** Time to the next check: grant end, good-night transition, cloud revocation check. */
    internal fun refreshDelay(): Long? {
        val remaining = if (granted()) {
            prefs.getLong(DEADLINE, 0L).takeIf { it != Long.MAX_VALUE }?.minus(SystemClock.elapsedRealtime())
        } else null
        return RestrictionRefreshPolicy.delay(
            ParentCloud.manager(context).configured,
            remaining,
            schedule().nextTransitionMillis(ZonedDateTime.now()),
        )
    }

    fun revokeGrant() {
        synchronized(lock) { prefs.edit().remove(DEADLINE).remove(BOOT).putLong(EPOCH, epoch + 1).commit() }
    }

    fun grantLearning(session: Session, durationMinutes: Int?): DeviceAccessController.Result = synchronized(lock) {
        val settings = settings()
        if (
            !LearningAccessPolicy.completed(session, settings.requiredCorrectAnswers, settings.extraTasksPerWrongAnswer) ||
            !LearningAccessPolicy.mayIssue(session.sessionId, prefs.getString(LAST_SESSION, null))
        ) return DeviceAccessController.Result.LOCKED
        record(AccessGrantPolicy.grant(durationMinutes, SystemClock.elapsedRealtime()), session.sessionId)
        DeviceAccessController.Result.GRANTED
    }

    fun grant(durationMinutes: Int?) = synchronized(lock) {
        record(AccessGrantPolicy.grant(durationMinutes, SystemClock.elapsedRealtime()), null)
    }

    private fun record(grant: AccessGrant, sessionId: String?) {
        val edit = prefs.edit()
            .putLong(DEADLINE, grant.expiresAtMillis ?: Long.MAX_VALUE)
            .putInt(BOOT, boot())
            .putLong(EPOCH, epoch + 1)
        sessionId?.let { edit.putString(LAST_SESSION, it) }
        check(edit.commit())
    }

    fun disable() {
        prefs.edit().putBoolean(ENABLED, false).commit()
    }

    fun activateLearningLock() {
        prefs.edit().putBoolean(ENABLED, true).putBoolean(LEARNING_MODE, true).commit()
    }

    fun serviceEnabled(): Boolean {
        val own = ComponentName(context, AppBlockingService::class.java)
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').any { ComponentName.unflattenFromString(it) == own }
    }

    /** Another enabled accessibility service that filters key events may take the volume keys first. */
    fun competingKeyFilters(): Boolean {
        val own = ComponentName(context, AppBlockingService::class.java).flattenToShortString()
        return context.getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { it.id != own && it.flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS != 0 }
    }

    private companion object {
        val lock = Any()
        const val ENABLED = "enabled"
        const val LEARNING_MODE = "learning_mode"
        const val EPOCH = "epoch"
        const val DEADLINE = "grant_deadline"
        const val BOOT = "grant_boot"
        const val LAST_SESSION = "last_granted_session"
    }
}
