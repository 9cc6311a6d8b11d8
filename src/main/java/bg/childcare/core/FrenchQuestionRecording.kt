/*
 * fromManifest reads one manifest JSON entry and builds a recording only when every check passes;
 * otherwise it returns null. The checks cover fixed generation settings, flags, hash formats, an
 * id prefix, non-blank texts, and a SHA-256 of the spoken text that must match both a stored hash
 * and the audio file name. matches then ties an accepted recording to exactly one grade-1
 * question.
 */
package bg.childcare.core

import java.security.MessageDigest
import org.json.JSONObject

/** Validates that a packaged French MP3 is the generated recording of one exact offline question. */
data class FrenchQuestionRecording(
    val id: String,
    val prompt: String,
    val spokenText: String,
    val audioFile: String
) {
    /**
     * All fields must match exactly, with no trimming; a recording never matches a question from
     * any other grade.
     */
    fun matches(question: Question): Boolean =
        question.grade == 1 && id == question.id && prompt == question.prompt && spokenText == question.spokenPrompt

    companion object {
        private val hashFormat = Regex("[a-f0-9]{64}")

        fun fromManifest(entry: JSONObject): FrenchQuestionRecording? {
            // optString returns an empty string and optBoolean returns false for missing keys, so
            // an entry with any missing field is rejected here.
            if (entry.optString("provider") != "ElevenLabs" ||
                entry.optString("language") != "fr" ||
                entry.optString("model") != "eleven_multilingual_v2" ||
                entry.optString("voiceId") != "VD1if7jDVYtAKs4P0FIY" ||
                !entry.optBoolean("playbackEnabled") ||
                !entry.optBoolean("paidGeneration")) return null

            val sha256 = entry.optString("sha256")
            // Requires 64 lowercase hex characters. Only the format is checked; the value is not
            // compared with the audio bytes here.
            if (!hashFormat.matches(sha256)) return null
            val id = entry.optString("id")
            val prompt = entry.optString("prompt")
            val spokenText = entry.optString("spokenText")
            if (!id.startsWith("fr-") || prompt.isBlank() || spokenText.isBlank()) return null

            // This is the lowercase hex SHA-256 of the UTF-8 bytes. %02x on a negative byte yields
            // its unsigned two-digit form, so the result is always 64 characters.
            val spokenHash = MessageDigest.getInstance("SHA-256")
                .digest(spokenText.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            val audioFile = entry.optString("audioFile")
            // The file name must embed the first 16 hex characters of that hash, so changing the
            // spoken text requires a new file name.
            if (entry.optString("spokenTextSha256") != spokenHash ||
                audioFile != "speech/grade1/fr-${spokenHash.take(16)}.mp3"
            ) return null

            return FrenchQuestionRecording(id, prompt, spokenText, audioFile)
        }
    }
}
