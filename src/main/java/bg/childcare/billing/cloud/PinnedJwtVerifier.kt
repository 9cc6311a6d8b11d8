/*
 * Verifies an EdDSA-signed JWT lease against pinned keys, binds its claims to the session and
 * challenge, and returns a locally computed expiry. accept checks in order: replay and size,
 * request timing, token shape, header, signature, claims, lifetime, and then the replay records.
 * The consumed set and the newest iat persist across calls, and a challenge is recorded only after
 * every check passes.
 */
package bg.childcare.billing.cloud

import bg.childcare.BuildConfig
import com.google.crypto.tink.subtle.Ed25519Verify
import java.util.Base64
import kotlin.math.floor
import org.json.JSONObject

class PinnedJwtVerifier(keys: Map<String, String>, private val clock: MonotonicClock, private val issuer: String, private val maxMillis: Long) {
    private val pinned = keys.toMap()
    /**
     * Holds the challenge ids seen for the newest iat and is emptied when a newer iat arrives.
     */
    private val consumed = HashSet<String>()
    private var latestIssued = Double.NEGATIVE_INFINITY

    @Synchronized
    fun accept(token: String, session: DeviceSession, challengeId: String, anchored: Long, declaredMillis: Long): VerifiedJwt {
        try {
            if (token.length !in 64..16_384 || !Regex("[0-9a-f]{32}").matches(challengeId) || challengeId in consumed) throw CloudFailure("LEASE_REPLAY_OR_INVALID")
            val now = clock.millis()
            // With anchored 1,000 and declared 60,000, the check passes until now reaches 61,000.
            // The last test stops the sum from overflowing.
            if (declaredMillis !in 1..maxMillis || anchored < 0 || now < anchored || now - anchored >= declaredMillis || anchored > Long.MAX_VALUE - declaredMillis) throw CloudFailure("LEASE_EXPIRED_OR_DELAYED")
            val parts = token.split('.')
            if (parts.size != 3 || parts.any { !Regex("[A-Za-z0-9_-]+").matches(it) }) throw CloudFailure("INVALID_SIGNATURE")
            val decoder = Base64.getUrlDecoder()
            val header = JSONObject(String(decoder.decode(parts[0]), Charsets.UTF_8))
            // The header must contain exactly alg, typ and kid, so any extra field fails.
            if (header.getString("alg") != "EdDSA" || header.getString("typ") != "JWT" || header.keys().asSequence().toSet() != setOf("alg", "typ", "kid")) throw CloudFailure("INVALID_SIGNATURE")
            val publicKey = Base64.getDecoder().decode(pinned[header.getString("kid")] ?: throw CloudFailure("UNKNOWN_SIGNING_KEY"))
            val signature = decoder.decode(parts[2])
            if (publicKey.size != 32 || signature.size != 64) throw CloudFailure("INVALID_SIGNATURE")
            // verify throws on a bad signature, and the claims are parsed only after this
            // succeeds.
            Ed25519Verify(publicKey).verify(signature, "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            val claims = JSONObject(String(decoder.decode(parts[1]), Charsets.UTF_8))
            if (claims.getString("iss") != issuer || claims.getString("aud") != BuildConfig.CLOUD_LEASE_AUDIENCE || claims.getString("sub") != session.owner || claims.getString("keyHash") != session.keyHash || strictLong(claims, "generation") != session.generation || claims.getString("challengeId") != challengeId) throw CloudFailure("LEASE_BINDING_MISMATCH")
            val issued = claims.get("iat") as? Number ?: throw CloudFailure("INVALID_DEVICE_LEASE")
            val expiresNumber = claims.get("exp") as? Number ?: throw CloudFailure("INVALID_DEVICE_LEASE")
            val iat = issued.toDouble()
            val expires = expiresNumber.toDouble()
            val lifetimeMillis = (expires - iat) * 1000
            // iat and exp are in seconds. For example, iat 100 and exp 160 give 60,000 ms, so
            // declaredMillis up to 60,000 passes.
            if (iat !in 0.0..1.0e12 || !expires.isFinite() || !lifetimeMillis.isFinite() || lifetimeMillis <= 0.0 || lifetimeMillis > (maxMillis + 1).toDouble() || declaredMillis > floor(lifetimeMillis + 0.001).toLong()) throw CloudFailure("INVALID_DEVICE_LEASE")
            if (iat < latestIssued) throw CloudFailure("LEASE_REPLAY_OR_INVALID")
            if (iat > latestIssued) { consumed.clear(); latestIssued = iat }
            if (consumed.size >= 10_000) throw CloudFailure("LEASE_REPLAY_OR_INVALID")
            consumed += challengeId
            // Expiry is the anchor plus the declared validity, not the token's exp.
            return VerifiedJwt(claims, anchored + declaredMillis)
        } catch (e: CloudFailure) { throw e } catch (e: Exception) { throw CloudFailure("INVALID_SIGNATURE") }
    }

}
