/*
 * Keeps the parent PIN digest, encoded settings and recovery-code hash as one record written
 * through AtomicParentConfig. save replaces all three and returns a fresh plain recovery code.
 * recover checks a code, sets a new PIN and rotates the code. updateSettings changes only
 * settings, carrying the PIN digest and recovery hash over.
 */
package bg.childcare.core

import android.content.Context

class ParentConfigurationStore(private val context: Context) {
    fun save(pin: String, settings: ParentSettings, beforeFinish: () -> Unit = {}): String {
        val pinDigest = ParentPinStore(context).encode(pin)
        val settingsJson = ParentSettingsStore(context).encode(settings)
        val recovery = RecoveryCode.generate()
        // Only the hash is stored; the returned plain code is the only copy.
        val recoveryHash = RecoveryCode.digest(recovery)
        AtomicParentConfig(context).write(pinDigest, settingsJson, recoveryHash, beforeFinish)
        return recovery
    }

    fun recover(code: String, newPin: String, settings: ParentSettings): String {
        synchronized(AtomicParentConfig.lock) {
            // A failed read is treated like a missing hash, so recovery fails with
            // RECOVERY_CODE_INVALID.
            val hash = runCatching { AtomicParentConfig(context).read("recovery_hash") }.getOrNull()
            require(hash != null && RecoveryCode.verifies(code, hash)) { "RECOVERY_CODE_INVALID" }
            val config = AtomicParentConfig(context)
            val pinDigest = ParentPinStore(context).encode(newPin)
            val recovery = RecoveryCode.generate()
            // The stored settings JSON is written back unchanged.
            val settingsJson = config.read("settings")
            config.write(pinDigest, settingsJson, RecoveryCode.digest(recovery))
            return recovery
        }
    }

    fun updateSettings(settings: ParentSettings, resetLearningRule: Boolean = false) {
        synchronized(AtomicParentConfig.lock) {
            val config = AtomicParentConfig(context)
            // Reading under the same lock that recover uses keeps a concurrent recovery from being
            // overwritten with stale values.
            val pinDigest = config.read("pin_digest")
            val recovery = config.read("recovery_hash")
            config.write(pinDigest, ParentSettingsStore(context).encode(settings), recovery, resetLearningRule)
        }
    }
}
