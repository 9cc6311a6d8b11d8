/*
 * Implemented by the provisioned and fallback controllers; each call answers with a Result.
 */
package bg.childcare.device

/** Grants or withholds device access and reports the outcome. */
interface DeviceAccessController {
    enum class Result { GRANTED, LOCKED, UNAVAILABLE }
    fun grantAccess(): Result
    fun keepLocked(): Result
}
