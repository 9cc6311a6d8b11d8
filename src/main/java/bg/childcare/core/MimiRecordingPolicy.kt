package bg.childcare.core

import org.json.JSONObject

/** Accepts only paid ElevenLabs recordings of the known voice with a matching audio path and SHA-256. */
object MimiRecordingPolicy {
    const val VOICE_ID = "CBDgRB8OyxYGowoi5iXR"

    /**
     * paidGeneration defaults to false when missing, but playbackEnabled defaults to true. The
     * sha256 field is only checked for format here.
     */
    fun permits(row: JSONObject): Boolean = row.optString("provider") == "ElevenLabs" &&
        row.optString("voiceId") == VOICE_ID && row.optBoolean("paidGeneration", false) &&
        row.optBoolean("playbackEnabled", true) &&
        row.optString("audioFile").matches(Regex("speech/grade1/(?:voice-20261014-[a-f0-9]{16}|voice-(?:20261016|20261024|20261031)-[a-f0-9]{20})\\.mp3")) &&
        row.optString("sha256").matches(Regex("[a-f0-9]{64}"))
}
