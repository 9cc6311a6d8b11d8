/*
 * A wrong PIN returns false without invoking the action; otherwise the action's own result is
 * returned.
 */
package bg.childcare.device

import bg.childcare.core.ParentAuthenticator

/** Runs a device action only after the parent PIN is verified; a failing action counts as false. */
class ParentDeviceActionGate(private val authenticator: ParentAuthenticator) {
    fun execute(pin: String, action: () -> Boolean): Boolean {
        if (!authenticator.verify(pin)) return false
        return runCatching(action).getOrDefault(false)
    }
}
