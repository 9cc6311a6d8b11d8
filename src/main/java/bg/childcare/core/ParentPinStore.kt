package bg.childcare.core

import android.content.Context
import java.security.MessageDigest

/**
 * The PIN is stored only as the hex SHA-256 in AtomicParentConfig's pin_digest; the failure count
 * and lock-out time live in private preferences, so a lock-out survives restarts.
 */
class ParentPinStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("childcare_parent_pin", Context.MODE_PRIVATE)

    fun encode(pin: String): String {
        require(pin.matches(Regex("\\d{4,}"))) { "PIN_INVALID" }
        return MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Null when no configuration is saved. An unreadable digest gives an authenticator that
     * refuses every PIN.
     */
    fun loadAuthenticator(): ParentAuthenticator? {
        val config = AtomicParentConfig(context)
        if (!config.exists()) return null
        val digest = runCatching {
            config.read("pin_digest").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }.getOrNull()
        return ParentAuthenticator(
            digest,
            readLock = { prefs.getInt("failures", 0) to prefs.getLong("locked_until", 0L) },
            writeLock = { failures, lockedUntil ->
                check(prefs.commitEdit { putInt("failures", failures).putLong("locked_until", lockedUntil) })
            }
        )
    }
}
