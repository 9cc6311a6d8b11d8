/*
 * Immutable value holding a device session's token, owner, key hash, generation and reviewer flag.
 */
package bg.childcare.billing.cloud

data class DeviceSession(
    val token: String,
    val owner: String,
    val keyHash: String,
    val generation: Long,
    val reviewer: Boolean = false,
)
