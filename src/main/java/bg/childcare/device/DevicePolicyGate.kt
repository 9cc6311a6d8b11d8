/*
 * All four request flags must be true to get ALLOW_SPIKE, and there is no partial outcome.
 */
package bg.childcare.device

/**
 * Safety gate for Device Owner experiments. A policy spike is allowed only when the
 * parent explicitly decided it, the device is an isolated test device, and both
 * rollback and the emergency flow were verified.
 */
object DevicePolicyGate {
    data class Request(
        val explicitParentDecision: Boolean,
        val isolatedTestDevice: Boolean,
        val rollbackVerified: Boolean,
        val emergencyFlowVerified: Boolean,
    )

    enum class Decision { ALLOW_SPIKE, DENY }

    /**
     * For example, a request with every flag true except rollbackVerified returns DENY.
     */
    fun evaluate(request: Request): Decision =
        if (
            request.explicitParentDecision &&
            request.isolatedTestDevice &&
            request.rollbackVerified &&
            request.emergencyFlowVerified
        ) {
            Decision.ALLOW_SPIKE
        } else {
            Decision.DENY
        }
}
