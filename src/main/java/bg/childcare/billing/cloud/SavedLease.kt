/*
 * Holds a raw lease response with its challenge, start times and boot identifier.
 */
package bg.childcare.billing.cloud

data class SavedLease(
    val response: String,
    val challengeId: String,
    val started: Long,
    val wall: Long,
    val boot: String,
)
