/*
 * Picks the delay before restrictions are checked again: the earliest deadline, at least one
 * millisecond.
 */
package bg.childcare.blocking

internal object RestrictionRefreshPolicy {
    fun delay(
        cloudConfigured: Boolean,
        grantRemaining: Long?,
        nightTransitionMillis: Long? = null
    ): Long? {
        // With cloud, grant 30000 and no night value, the result is min(1000, 30000) = 1000.
        val candidates = listOfNotNull(
            if (cloudConfigured) minOf(CLOUD_REVOCATION_CHECK_MAX_MILLISECONDS, grantRemaining ?: CLOUD_REVOCATION_CHECK_MAX_MILLISECONDS) else grantRemaining,
            nightTransitionMillis
        )
        return candidates.minOrNull()?.coerceAtLeast(1L)
    }
    private const val CLOUD_REVOCATION_CHECK_MAX_MILLISECONDS = 1_000L
}
