package bg.childcare.billing.cloud

import bg.childcare.BuildConfig
import com.google.crypto.tink.subtle.Ed25519Sign
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * Test-only paid gateway: leases signed with a key made here, trusted only by managers built here.
 * install() puts a paid manager into ParentCloud; use(null) undoes it.
 */
object TestPaidCloud {
    val key: Ed25519Sign.KeyPair = Ed25519Sign.KeyPair.newKeyPair()
    val trustedKeys = mapOf("test-lease" to Base64.getEncoder().encodeToString(key.publicKey))
    const val DEVICE_KEY = "test-device-public-key"
    val session = DeviceSession("s".repeat(43), "a".repeat(64), sha256(DEVICE_KEY), 1)

    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun part(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())

    /** A device lease JWT; each claim can be replaced through [claims]. */
    fun lease(challengeId: String, signer: ByteArray = key.privateKey, kid: String = "test-lease", claims: Map<String, Any> = emptyMap()): String {
        val body = JSONObject().put("iss", "childcare-device-lease-v1").put("aud", BuildConfig.CLOUD_LEASE_AUDIENCE)
            .put("sub", session.owner).put("keyHash", session.keyHash).put("generation", session.generation)
            .put("challengeId", challengeId).put("iat", 1_800_000_000L).put("exp", 1_800_003_600L)
        claims.forEach { (name, value) -> body.put(name, value) }
        val signed = part(JSONObject().put("alg", "EdDSA").put("typ", "JWT").put("kid", kid)) + "." + part(body)
        return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(Ed25519Sign(signer).sign(signed.toByteArray()))
    }

    fun entitlement(token: String): JSONObject = JSONObject().put("entitled", true).put("verifiedByBackend", true)
        .put("generation", session.generation).put("validForMillis", 3_600_000L).put("deviceLease", token)

    /** Answers the runtime challenge and entitlement routes as a gateway would for a paid account. */
    class PaidTransport : CloudTransport {
        override fun request(method: String, path: String, credential: String, body: JSONObject?): JSONObject {
            val id = "%032x".format(path.length + System.nanoTime())
            return when (path) {
                "/v1/device/runtime/challenge" -> JSONObject().put("challengeId", id).put("validForMillis", 30_000L).put(
                    "message",
                    JSONObject().put("v", 1).put("issuer", "childcare-device-lease-v1").put("challengeId", id)
                        .put("owner", session.owner).put("keyHash", sha256(body!!.getString("publicKey")))
                        .put("purpose", body.getString("purpose")).put("generation", session.generation)
                        .put("nonce", "n".repeat(32)).toString(),
                )
                "/v1/device/runtime/entitlement" -> entitlement(lease(body!!.getString("challengeId")))
                else -> throw CloudFailure("NOT_FOUND", 404)
            }
        }
    }

    /** Builds a manager holding a valid test lease, installs it in ParentCloud and returns it. */
    fun install(): CloudBillingManager {
        val store = object : SessionStore {
            override fun load() = session
            override fun save(session: DeviceSession) {}
            override fun clear() {}
        }
        val signer = object : InstallationSigner {
            override fun publicKey() = DEVICE_KEY
            override fun sign(message: String) = "signature"
            override fun forget() {}
        }
        val clock = object : MonotonicClock { override fun millis() = 1_000L }
        val manager = CloudBillingManager(CloudConfig(BuildConfig.CLOUD_BACKEND_URL, trustedKeys), PaidTransport(), signer, store, clock)
        manager.renew()
        use(manager)
        return manager
    }

    /** Puts [manager] behind ParentCloud.manager (null: the app builds its own again). */
    fun use(manager: CloudBillingManager?) {
        ParentCloud::class.java.getDeclaredField("installed").apply { isAccessible = true }.set(null, manager)
    }
}
