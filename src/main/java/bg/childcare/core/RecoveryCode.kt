/*
 * Creates and checks recovery codes of 16 random bytes, shown as eight dash-separated groups of
 * four hex digits and compared through a SHA-256 digest.
 */
package bg.childcare.core

import java.security.MessageDigest
import java.security.SecureRandom

object RecoveryCode {
    fun generate(): String {
        val raw = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02X".format(it) }
        return raw.chunked(4).joinToString("-")
    }

    fun digest(code: String): String {
        // Case, dashes and spaces are dropped, so a lowercase code typed without dashes gives the
        // same digest.
        val normalized = code.uppercase().filterNot { it == '-' || it.isWhitespace() }
        require(normalized.matches(Regex("[0-9A-F]{32}"))) { "RECOVERY_CODE_INVALID" }
        return MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * A malformed code makes digest throw, which runCatching turns into false.
     */
    fun verifies(code: String, expected: String): Boolean = runCatching {
        MessageDigest.isEqual(digest(code).toByteArray(), expected.toByteArray())
    }.getOrDefault(false)
}
