/*
 * Used without device policy, where grant requests get UNAVAILABLE and lock requests report
 * LOCKED, so access is never reported as given.
 */
package bg.childcare.device

/** Fallback used without device policy control; it never reports granted access. */
class SafeFallbackDeviceAccessController : DeviceAccessController {
    override fun grantAccess(): DeviceAccessController.Result = DeviceAccessController.Result.UNAVAILABLE
    override fun keepLocked(): DeviceAccessController.Result = DeviceAccessController.Result.LOCKED
}
