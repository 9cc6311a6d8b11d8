/*
 * Turns a device session into an encrypted, versioned blob and back, checking its format in both
 * directions. seal validates the session, writes it as JSON, encrypts it with AES-GCM under a
 * fixed associated-data string, and emits one version byte, a 12-byte IV and the ciphertext. open
 * reverses those steps. It also requires exactly the expected JSON keys and validates the rebuilt
 * session again. Every failure surfaces as a CloudFailure carrying a storage code.
 */
package bg.childcare.billing.cloud

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

internal class SessionCipher(private val key: SecretKey) {
    /**
     * Blobs sealed with any other associated data fail GCM tag verification in open.
     */
    private val aad = "bg.childcare.cloud.session.v1".toByteArray(Charsets.US_ASCII)

    fun seal(session: DeviceSession): ByteArray = try {
        validate(session)
        val json = JSONObject().put("token", session.token)
            .put("owner", session.owner)
            .put("keyHash", session.keyHash)
            .put("generation", session.generation)
        // The reviewer key is written only when true, so open's exact key-set check accepts both
        // the four-key and five-key forms.
        if (session.reviewer) json.put("reviewer", true)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val cipherText = cipher.doFinal(json.toString().toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        // open always reads the IV from bytes 1 to 12, so an IV of any other length would make the
        // blob unreadable.
        if (iv.size != 12) throw CloudFailure("SESSION_STORAGE_INVALID")
        byteArrayOf(1) + iv + cipherText
    } catch (failure: CloudFailure) {
        throw failure
    } catch (e: Exception) {
        throw CloudFailure("SESSION_STORAGE_UNAVAILABLE")
    }

    fun open(blob: ByteArray): DeviceSession {
        try {
            // The minimum of 30 is 1 version byte, 12 IV bytes and 16 tag bytes, plus at least one
            // byte of encrypted JSON.
            if (blob.size !in 30..4096 || blob[0].toInt() != 1) {
                throw CloudFailure("SESSION_STORAGE_INVALID")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob.copyOfRange(1, 13)))
            cipher.updateAAD(aad)
            // A tampered blob, wrong key or wrong associated data makes doFinal throw, and the
            // catch below maps that to INVALID.
            val session = JSONObject(String(cipher.doFinal(blob.copyOfRange(13, blob.size)), Charsets.UTF_8))
            val keys = buildSet {
                add("token")
                add("owner")
                add("keyHash")
                add("generation")
                // Only a literal true counts; "reviewer": false leaves it out of the expected set,
                // so the key comparison below rejects the blob.
                val reviewer = session.has("reviewer") && session.get("reviewer") == true
                if (reviewer) add("reviewer")
            }
            // Any extra or missing key rejects the blob, even when the remaining fields are valid.
            if (session.keys().asSequence().toSet() != keys) {
                throw CloudFailure("SESSION_STORAGE_INVALID")
            }
            return DeviceSession(
                session.getString("token"),
                session.getString("owner"),
                session.getString("keyHash"),
                session.strictLong("generation"),
                session.has("reviewer") && session.get("reviewer") == true,
            ).also(::validate)
        } catch (e: Exception) {
            // This also catches CloudFailure, so open reports only INVALID and never UNAVAILABLE.
            throw CloudFailure("SESSION_STORAGE_INVALID")
        }
    }

    /**
     * A token must be 32 to 128 URL-safe characters, owner and keyHash must each be 64 lowercase
     * hex characters, and generation must be at least 1.
     */
    private fun validate(session: DeviceSession) {
        if (
            !session.token.matches(Regex("[A-Za-z0-9_-]{32,128}")) ||
            !session.owner.matches(Regex("[0-9a-f]{64}")) ||
            !session.keyHash.matches(Regex("[0-9a-f]{64}")) ||
            session.generation < 1
        ) throw CloudFailure("SESSION_STORAGE_INVALID")
    }
}
