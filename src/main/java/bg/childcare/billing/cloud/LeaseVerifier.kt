/*
 * Checks a backend entitlement response, passes its signed lease token to a pinned JWT verifier,
 * and keeps the resulting lease window in memory. accept, hasEntitlement and clear are
 * synchronized on the same instance and share one lease field. A lease that is not yet started or
 * is past expiry is dropped when it is read. strictLong accepts only finite, integral numbers that
 * survive conversion to Long.
 */
package bg.childcare.billing.cloud

import org.json.JSONObject

/** Exact client trust boundary contract for the server-minted entitlement lease. */
class LeaseVerifier(trustedKeys: Map<String, String>, private val clock: MonotonicClock) {
    /**
     * Leases declaring more than 86,400,000 ms, which is 24 hours, are rejected by the verifier.
     */
    private val jwt = PinnedJwtVerifier(trustedKeys, clock, "childcare-device-lease-v1", 86_400_000)
    @Volatile private var lease: Lease? = null

    @Synchronized
    fun accept(response: JSONObject, session: DeviceSession, challengeId: String, requestStarted: Long) {
        try {
            // Only the boolean true passes, so a string "true" fails. A missing key throws
            // JSONException, which the catch below maps to INVALID_DEVICE_LEASE.
            if (response.get("entitled") != true || response.get("verifiedByBackend") != true ||
                strictLong(response, "generation") != session.generation
            ) throw CloudFailure("INVALID_DEVICE_LEASE")
            val token = response.getString("deviceLease")
            val verified = jwt.accept(token, session, challengeId, requestStarted, strictLong(response, "validForMillis"))
            // The window starts at the request start, not at receipt. For example, started 1,000
            // with validity 60,000 gives expires 61,000.
            lease = Lease(requestStarted, verified.expires)
        } catch (e: CloudFailure) {
            throw e
        } catch (e: Exception) {
            throw CloudFailure("INVALID_DEVICE_LEASE")
        }
    }

    @Synchronized
    fun hasEntitlement(): Boolean {
        val current = lease ?: return false
        val now = clock.millis()
        // The window is half-open, so at exactly expires the lease is inactive and is discarded.
        val active = now >= current.anchored && now < current.expires
        if (!active) {
            lease = null
            return false
        }
        return true
    }

    @Synchronized
    fun clear() { lease = null }

    private data class Lease(val anchored: Long, val expires: Long)
}

fun strictLong(json: JSONObject, name: String): Long {
    val value = json.get(name) as? Number ?: throw CloudFailure("INVALID_RESPONSE")
    val asDouble = value.toDouble()
    // 1.5 fails because 1.5 != 1.0. A value of 1e30 fails because toLong saturates and no longer
    // matches.
    if (asDouble.isNaN() || asDouble.isInfinite() || asDouble != value.toLong().toDouble()) {
        throw CloudFailure("INVALID_RESPONSE")
    }
    return value.toLong()
}

@JvmName("strictLongOf")
fun JSONObject.strictLong(name: String): Long = strictLong(this, name)
