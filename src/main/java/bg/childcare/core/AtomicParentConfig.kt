/*
 * Stores the parent PIN value, settings JSON and recovery hash as one JSON record in an
 * AtomicFile, and derives a rule version that changes only when learning-rule settings change.
 * Every read and write holds the companion-level lock, so a write and its read-back cannot
 * interleave with another access. When no record file exists, ruleVersion falls back to a
 * fingerprint of the settings in SharedPreferences.
 */
package bg.childcare.core

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AtomicParentConfig(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "parent_config.json"))
    /**
     * The .bak path counts too because AtomicFile's openRead restores from a backup file when one
     * exists.
     */
    fun exists() = synchronized(lock) { file.baseFile.exists() || File(file.baseFile.path+".bak").exists() }
    private fun record(): JSONObject {
        val data = file.openRead().use { it.readBytes().toString(Charsets.UTF_8) }
        return JSONObject(data)
    }
    /**
     * Does not check exists, so a missing file or key surfaces as an exception.
     */
    fun read(key: String) = synchronized(lock){record().getString(key)}
    /**
     * The result is "<rule_version>:<hex digest>", for example "legacy:<digest>" for a record
     * without rule_version, or "unconfigured" when neither the record nor the preference exists.
     */
    fun ruleVersion(): String = synchronized(lock) {
        if (exists()) {
            val record = record()
            "${record.optString("rule_version", "legacy")}:${fingerprint(record.getString("settings"))}"
        } else {
            val legacy = context.getSharedPreferences("childcare_parent_settings", Context.MODE_PRIVATE)
                .getString("settings", null)
            if (legacy == null) "unconfigured" else "legacy:${fingerprint(legacy)}"
        }
    }
    /**
     * beforeFinish runs after the bytes are written but before the commit, so an exception there
     * discards the write.
     */
    fun write(pin: String, settings: String, recoveryHash: String, beforeFinish: () -> Unit = {}) =
        write(pin, settings, recoveryHash, false, beforeFinish)

    internal fun write(
        pin: String,
        settings: String,
        recoveryHash: String,
        resetLearningRule: Boolean,
        beforeFinish: () -> Unit = {}
    ) {
        synchronized(lock) {
            // An unreadable previous record counts as none, so a corrupt file yields a fresh rule
            // version instead of failing the write.
            val previous = if (exists()) runCatching { record() }.getOrNull() else null
            // Keep the previous rule version only while the learning-rule settings are unchanged.
            val ruleVersion = previous?.let {
                // A fingerprint error on either side, such as settings that are not JSON, counts
                // as a change and mints a new UUID.
                if (!resetLearningRule && runCatching {
                        it.getString("settings").let(::fingerprint) == fingerprint(settings)
                    }.getOrDefault(false)) {
                    it.optString("rule_version", "legacy").ifBlank { "legacy" }
                } else null
            } ?: UUID.randomUUID().toString()
            // credential_version gets a new UUID on every save, even when rule_version is kept.
            val payload = JSONObject()
                .put("pin_digest", pin)
                .put("settings", settings)
                .put("recovery_hash", recoveryHash)
                .put("rule_version", ruleVersion)
                .put("credential_version", UUID.randomUUID().toString())
                .toString().toByteArray(Charsets.UTF_8)
            val stream = file.startWrite()
            try {
                stream.write(payload)
                beforeFinish()
                file.finishWrite(stream)
            } catch (error: Exception) {
                // Keeps the previous committed record and rethrows the original error.
                file.failWrite(stream)
                throw error
            }
            // Read the committed file back to confirm it holds exactly what was written. The
            // write is finished, so failWrite can no longer roll it back.
            val committed = file.openRead().use { it.readBytes() }
            if (!committed.contentEquals(payload)) {
                throw IllegalStateException("CONFIG_COMMIT_UNCONFIRMED")
            }
        }
    }
    companion object {
        /**
         * Because the lock is held in the companion, all instances share one monitor, and the
         * nested exists() call re-enters it.
         */
        internal val lock=Any()
        private val ruleKeys = listOf(
            "grade", "subjects", "hints_enabled", "term", "term_filter_enabled",
            "week_filter_enabled", "teaching_week", "teaching_weeks",
            "legacy_cumulative_selection",
            "curriculum_week_policy_version",
            "required_correct_answers", "extra_tasks_per_wrong_answer",
            "access_duration_minutes",
            "good_night_enabled", "good_night_start_hour", "good_night_end_hour"
        )

        // SHA-256 over the rule-relevant keys only; array values are order-insensitive.
        private fun fingerprint(settings: String): String {
            val json = JSONObject(settings)
            // Each key becomes a "key=value" line in fixed order, and a missing key gives
            // "key=null". An array ["math","bg","math"] gives "subjects=bg,math", so reordering or
            // duplicating entries keeps the hash.
            val canonical = ruleKeys.joinToString("\n") { key ->
                val value = when (val raw = json.opt(key)) {
                    is JSONArray -> (0 until raw.length()).map { raw.get(it).toString() }
                        .distinct().sorted().joinToString(",")
                    null -> "null"
                    else -> raw.toString()
                }
                "$key=$value"
            }
            return MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }

}
