/*
 * Turns a 15, 30 or 60 minute choice, or null for no limit, into a grant and tests whether it has
 * expired.
 */
package bg.childcare.device

object AccessGrantPolicy {
    fun grant(durationMinutes: Int?, nowMillis: Long): AccessGrant {
        require(durationMinutes == null || durationMinutes in setOf(15, 30, 60))
        // For example, 30 minutes at now 1_000 gives an expiry of 1_801_000; any other duration
        // fails the require.
        return AccessGrant(durationMinutes?.let { nowMillis + it * 60_000L })
    }

    fun isExpired(grant: AccessGrant, nowMillis: Long): Boolean =
        grant.expiresAtMillis != null && nowMillis >= grant.expiresAtMillis
}
