/*
 * Keeps one lazily built CloudBillingManager for the whole app and supplies its local parts. These
 * are an Ed25519 device signer, an encrypted session and lease store, and a boot-aware clock. The
 * signer and the store share one app-private "parent_cloud" preferences file. The signer and the
 * store create their keys on first use, and every write is committed synchronously, failing with a
 * CloudFailure when it cannot be written. The manager is started once, right after it is built.
 */
package bg.childcare.billing.cloud

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import com.google.crypto.tink.subtle.Ed25519Sign
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** The one app-wide CloudBillingManager, with the signer, session store and clock of this app. */
object ParentCloud {
    // Set once by manager().
    @Volatile private var installed: CloudBillingManager? = null

    /**
     * Double-checked locking: the volatile read skips the lock once a manager exists, and the
     * second check inside the lock stops two threads from each building one.
     */
    fun manager(context: Context): CloudBillingManager = installed ?: synchronized(this) {
        installed ?: run {
            // The application context is used, so the manager does not hold on to the calling
            // activity.
            val app = context.applicationContext
            val prefs = app.getSharedPreferences("parent_cloud", Context.MODE_PRIVATE)
            val config = CloudConfig.fromBuildConfig()
            CloudBillingManager(
                config, HttpsCloudTransport(config), DeviceKeySigner(prefs),
                PreferenceSessionStore(prefs), DeviceClock(app),
            ).also { installed = it; it.start() }
        }
    }
}

private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/** Ed25519 installation key; the 32-byte private seed is kept in app-private preferences. */
internal class DeviceKeySigner(private val prefs: SharedPreferences) : InstallationSigner {
    // The key pair is rebuilt from the stored seed on every call.
    @Synchronized private fun keyPair(): Ed25519Sign.KeyPair {
        prefs.getString("device_key", null)?.let {
            return Ed25519Sign.KeyPair.newKeyPairFromSeed(Base64.getDecoder().decode(it))
        }
        val created = Ed25519Sign.KeyPair.newKeyPair()
        // A new key is used only after commit reports it was written, so nothing is signed with a
        // key that a restart would lose.
        if (!prefs.edit().putString("device_key", encode(created.privateKey)).commit()) {
            throw CloudFailure("LOCAL_KEY_UNAVAILABLE")
        }
        return created
    }

    override fun publicKey(): String = encode(keyPair().publicKey)

    // Signatures use URL-safe Base64 without padding, while the public key uses standard Base64.
    override fun sign(message: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(Ed25519Sign(keyPair().privateKey).sign(message.toByteArray(Charsets.UTF_8)))

    // After removal, the next keyPair call creates a fresh installation key.
    @Synchronized override fun forget() {
        if (!prefs.edit().remove("device_key").commit()) throw CloudFailure("LOCAL_KEY_UNAVAILABLE")
    }
}

/** Device session sealed by SessionCipher under an AES key kept in app-private preferences. */
internal class PreferenceSessionStore(private val prefs: SharedPreferences) : SessionStore {
    /**
     * The AES key is read or created only when the session is first loaded or saved.
     */
    private val cipher by lazy { SessionCipher(key()) }

    @Synchronized private fun key(): SecretKey {
        prefs.getString("session_key", null)?.let { return SecretKeySpec(Base64.getDecoder().decode(it), "AES") }
        // Creates a 256-bit key, which is stored Base64-encoded so later runs can open the sealed
        // session.
        val created = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        write { putString("session_key", encode(created.encoded)) }
        return created
    }

    private fun write(edit: SharedPreferences.Editor.() -> Unit) {
        if (!prefs.edit().apply(edit).commit()) throw CloudFailure("SESSION_STORAGE_UNAVAILABLE")
    }

    /**
     * A missing session is reported as DEVICE_ACTIVATION_REQUIRED rather than as an empty result.
     */
    override fun load(): DeviceSession = cipher.open(
        Base64.getDecoder().decode(prefs.getString("session", null) ?: throw CloudFailure("DEVICE_ACTIVATION_REQUIRED")),
    )

    override fun save(session: DeviceSession) = write { putString("session", encode(cipher.seal(session))) }

    override fun clear() = write { remove("session") }

    /**
     * The lease is kept as plain JSON, not sealed, and a missing entry gives null.
     */
    override fun loadLease(): SavedLease? = prefs.getString("lease", null)?.let {
        val json = JSONObject(it)
        SavedLease(
            json.getString("response"), json.getString("challengeId"),
            json.strictLong("started"), json.strictLong("wall"), json.getString("boot"),
        )
    }

    override fun saveLease(lease: SavedLease) = write {
        putString(
            "lease",
            JSONObject().put("response", lease.response).put("challengeId", lease.challengeId)
                .put("started", lease.started).put("wall", lease.wall).put("boot", lease.boot).toString(),
        )
    }

    override fun clearLease() = write { remove("lease") }
}

/** Time since boot; the boot count tells one boot from the next. */
internal class DeviceClock(private val context: Context) : MonotonicClock {
    /**
     * elapsedRealtime counts deep sleep too and starts again at zero on each boot, so it is only
     * comparable within one boot.
     */
    override fun millis(): Long = SystemClock.elapsedRealtime()

    /**
     * The value is null when the boot count cannot be read.
     */
    override fun bootId(): String? = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT).toString()
    }.getOrNull()
}
