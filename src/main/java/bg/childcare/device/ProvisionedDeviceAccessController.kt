/*
 * Wraps DevicePolicyManager calls that take effect only when this app is Device Owner. Each method
 * checks ownership or lock task permission first and returns false or UNAVAILABLE when the check
 * fails. The receiver's admin component identifies this app in every policy call.
 */
package bg.childcare.device

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager

/** Device Owner wrapper for lock task and managed HOME policies. */
class ProvisionedDeviceAccessController(private val context: Context) : DeviceAccessController {
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    /**
     * dpm and admin are resolved once, at construction.
     */
    private val admin = ComponentName(context, ChildcareDeviceAdminReceiver::class.java)

    /**
     * Ownership and permission are read fresh on each access, so changes show without recreating
     * the controller.
     */
    val isDeviceOwner: Boolean get() = dpm.isDeviceOwnerApp(context.packageName)
    val isLockTaskPermitted: Boolean get() = dpm.isLockTaskPermitted(context.packageName)
    /**
     * grantAccess and keepLocked only report capability and apply no policy themselves.
     */
    override fun grantAccess(): DeviceAccessController.Result =
        if (isDeviceOwner) DeviceAccessController.Result.GRANTED else DeviceAccessController.Result.UNAVAILABLE

    override fun keepLocked(): DeviceAccessController.Result =
        if (isDeviceOwner) DeviceAccessController.Result.LOCKED else DeviceAccessController.Result.UNAVAILABLE

    fun allowlistSelf(): Boolean {
        if (!isDeviceOwner) return false
        // setLockTaskPackages replaces the whole allowlist, so a dialer added by
        // allowlistSelfAndEmergencyDialer is dropped here.
        dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        // Permission is read again to confirm that the allowlist took effect.
        return isLockTaskPermitted
    }

    /** Allowlists this app and the default dialer for lock task mode. */
    fun allowlistSelfAndEmergencyDialer(): Boolean {
        if (!isDeviceOwner) return false
        // Without a default dialer the allowlist is left unchanged and the call returns false.
        val dialer = context.getSystemService(TelecomManager::class.java).defaultDialerPackage ?: return false
        dpm.setLockTaskPackages(admin, arrayOf(context.packageName, dialer))
        // Returns true only when both packages are confirmed as permitted.
        return isLockTaskPermitted && dpm.isLockTaskPermitted(dialer)
    }

    /** Makes the managed HOME alias the persistent HOME activity and enables lock task HOME and global actions. */
    fun configureManagedHomeForProbe(): Boolean {
        // Stops below API 28, where setLockTaskFeatures does not exist.
        if (!isDeviceOwner || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        // The alias is enabled before it is made the preferred HOME; DONT_KILL_APP keeps the
        // running app alive.
        val alias = ComponentName(context.packageName, "${context.packageName}.ManagedWakeHomeAlias")
        context.packageManager.setComponentEnabledSetting(
            alias,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        // Matches MAIN with the HOME and DEFAULT categories, so home launches resolve to the
        // alias.
        val home =
            IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
        dpm.addPersistentPreferredActivity(admin, home, alias)
        // The feature set replaces any earlier one, so in lock task only HOME and global actions
        // stay available.
        dpm.setLockTaskFeatures(
            admin,
            DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS,
        )
        return true
    }

    /** Clears the lock task allowlist and removes the managed HOME setup. */
    fun releaseManagedHomeForProbe(): Boolean {
        if (!isDeviceOwner) return false
        // An empty allowlist removes lock task permission from every package, including this app.
        dpm.setLockTaskPackages(admin, emptyArray())
        val alias = ComponentName(context.packageName, "${context.packageName}.ManagedWakeHomeAlias")
        // Clears every persistent preference this package set, not just HOME.
        dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        context.packageManager.setComponentEnabledSetting(
            alias,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
        return true
    }

    fun startLockTask(activity: Activity): Boolean {
        // Needs this app on the allowlist, for example through allowlistSelf; otherwise it returns
        // false without starting.
        if (!isLockTaskPermitted) return false
        activity.startLockTask()
        return true
    }
    fun stopLockTask(activity: Activity): Boolean {
        // Checks only ownership, so stopping still works after the allowlist was cleared.
        if (!isDeviceOwner) return false
        activity.stopLockTask()
        return true
    }
}
