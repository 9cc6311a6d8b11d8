/*
 * Checks a parent PIN by comparing its SHA-256 digest with a stored digest, tracking failures and
 * a lock-until time as one pair. The optional readLock and writeLock callbacks load and persist
 * that pair around every attempt, so a lockout can outlive the instance. The factories build it
 * from a digest or from a PIN of at least four digits.
 */
package bg.childcare.core

import java.security.MessageDigest

class ParentAuthenticator(
    private val pinDigest: ByteArray?,
    private val readLock: (() -> Pair<Int, Long>)? = null,
    private val writeLock: (Int, Long) -> Unit = { _, _ -> },
    private val now: () -> Long = System::currentTimeMillis
) {
    private var lock: Pair<Int, Long> = readLock?.invoke() ?: (0 to 0L)

    fun verify(pin: String): Boolean {
        val expected = pinDigest ?: return false
        // If reading the persisted state throws, the attempt fails without changing the counter.
        lock = runCatching { readLock?.invoke() ?: lock }.getOrElse { return false }
        val current = now()
        // While locked, even a correct PIN is refused and nothing is counted; an expired lock
        // restarts the count at zero.
        if (lock.second > current) return false
        if (lock.second != 0L) lock = 0 to 0L
        val actual = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
        val success = MessageDigest.isEqual(actual, expected)
        // Five consecutive failures lock verification for one minute.
        lock = if (success) 0 to 0L
        else (lock.first + 1).let { failures ->
            failures to if (failures >= 5) current + 60_000L else 0L
        }
        // If persisting the new state throws, the result is false even for a correct PIN.
        return runCatching {
            writeLock(lock.first, lock.second)
            success
        }.getOrDefault(false)
    }

    companion object {
        /**
         * The array is copied so later changes by the caller don't alter the stored digest.
         */
        fun fromDigest(digest: ByteArray) = ParentAuthenticator(digest.copyOf())

        fun fromPin(pin: String): ParentAuthenticator {
            require(pin.matches(Regex("\\d{4,}"))) { "PIN_INVALID" }
            return ParentAuthenticator(MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()))
        }
    }
}
