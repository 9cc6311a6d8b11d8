/*
 * Keeps a capped JSON array of finished-session summaries in the app's files directory, written
 * through AtomicFile. record appends at most one entry per session id, and totals sums the stored
 * entries. Both re-read the whole file on each call, and a missing file reads as an empty array.
 */
package bg.childcare.core

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class SessionHistoryStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "session_history.json"))
    private fun read() = try {
        file.openRead().use { JSONArray(it.readBytes().decodeToString()) }
    } catch (_: FileNotFoundException) {
        JSONArray()
    }

    fun record(session: Session, elapsedMillis: Long) {
        // Only sessions with at least one attempt that ended in GRANTED, PARENT_UNLOCK or
        // SAFE_FALLBACK are stored.
        if (session.attempts == 0 || session.state !in setOf(
                AppState.GRANTED,
                AppState.PARENT_UNLOCK,
                AppState.SAFE_FALLBACK
            )
        ) return
        val array = read()
        // Returning on a known id makes repeated calls for the same session a no-op.
        for (i in 0 until array.length()) {
            if (array.getJSONObject(i).getString("id") == session.sessionId) return
        }
        val summary = SessionSummary.from(session, elapsedMillis)
        val next = JSONArray()
        // Copies only the newest 199 entries, so the one appended next caps the file at 200; with
        // 250 stored, indices 51 to 249 survive.
        for (i in max(0, array.length() - 199) until array.length()) next.put(array.getJSONObject(i))
        next.put(
            JSONObject()
                .put("id", session.sessionId)
                .put("grade", session.grade)
                .put("attempted", summary.attemptedTasks)
                .put("correct", summary.correctTasks)
                .put("elapsed", summary.elapsedMillis)
        )
        val stream = file.startWrite()
        try {
            stream.write(next.toString().encodeToByteArray())
            file.finishWrite(stream)
        } catch (e: Exception) {
            // Discards the partial write so the previous file stays intact, then rethrows.
            file.failWrite(stream)
            throw e
        }
    }

    /**
     * Returns the entry count, the summed attempted and the summed correct values; a missing file
     * gives (0, 0, 0).
     */
    fun totals(): Triple<Int, Int, Int> {
        val array = read()
        return Triple(
            array.length(),
            (0 until array.length()).sumOf { array.getJSONObject(it).getInt("attempted") },
            (0 until array.length()).sumOf { array.getJSONObject(it).getInt("correct") }
        )
    }
}
