/*
 * Persists one quiz session as a JSON checkpoint in private shared preferences and rebuilds it at
 * start-up. save writes the session's counters, question ids and a content hash. load compares
 * that checkpoint against a freshly built session. It returns the fresh session when nothing is
 * stored, and a locked restart when the parent rule or grant revision no longer matches. It
 * returns the restored session when every consistency check passes, and a safe fallback when any
 * read or check throws.
 */
package bg.childcare.core

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

class SessionStore(context: Context) {
    /**
     * Only the single "checkpoint" key is used, so each save replaces the previous snapshot.
     */
    private val prefs = context.getSharedPreferences("childcare_session", Context.MODE_PRIVATE)

    fun hasCheckpoint(): Boolean = prefs.contains("checkpoint")

    /**
     * Hashes the id, prompt and accepted answers of every question in order, so reordering or
     * editing any question changes the hex digest and makes load reject the checkpoint.
     */
    private fun fingerprint(questions: List<Question>): String =
        MessageDigest.getInstance("SHA-256").digest(
            questions.joinToString("\n") { q -> "${q.id}\t${q.prompt}\t${q.acceptedAnswers}" }
                .toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }

    fun save(session: Session) {
        // A checkpoint saved in PARENT_UNLOCK is always rejected by load, which then returns the
        // safe fallback.
        val persistedWrongAnswers = if (session.state == AppState.PARENT_UNLOCK) 5 else session.wrongAnswers
        val json = JSONObject().put("grade", session.grade).put("state", session.state.name)
            .put("index", session.index).put("attempts", session.attempts).put("granted", session.granted)
            .put("ids", session.questions.joinToString("|") { it.id })
            .put("sessionId", session.sessionId)
            .put("parentRuleVersion", session.parentRuleVersion ?: JSONObject.NULL)
            .put("grantRevision", session.grantRevision ?: JSONObject.NULL)
            .put("requiredCorrectAnswers", session.requiredCorrectAnswers)
            .put("extraTasksPerWrongAnswer", session.extraTasksPerWrongAnswer)
            .put("correctAnswers", session.correctAnswers)
            .put("wrongAnswers", persistedWrongAnswers)
            .put("contentFingerprint", fingerprint(session.questions))
        // check throws IllegalStateException when commitEdit returns false, so a failed write
        // surfaces to the caller instead of passing silently.
        check(prefs.commitEdit { putString("checkpoint", json.toString()) })
    }

    fun load(
        fresh: Session,
        available: List<Question> = fresh.questions
    ): Session =
        if (!prefs.contains("checkpoint")) fresh else runCatching {
            val json = JSONObject(requireNotNull(prefs.getString("checkpoint", null)))
            val storedRuleVersion = if (json.isNull("parentRuleVersion")) null else json.getString("parentRuleVersion")
            // A changed parent rule discards stored progress but keeps the fresh question list;
            // see restartForCurrentRule.
            if (storedRuleVersion != fresh.parentRuleVersion) return@runCatching restartForCurrentRule(fresh)
            val storedRevision = if (json.isNull("grantRevision")) null else json.getLong("grantRevision")
            // A granted checkpoint stays valid when the grant revision has advanced by exactly one.
            val grantedMatchesCheckpoint = json.optBoolean("granted", false) && storedRevision != null &&
                storedRevision != Long.MAX_VALUE && fresh.grantRevision == storedRevision + 1L
            val checkpointMatchesRule = storedRevision == fresh.grantRevision || grantedMatchesCheckpoint
            if (!checkpointMatchesRule) return@runCatching restartForCurrentRule(fresh)
            require(json.getInt("grade") == fresh.grade)
            // An empty ids string splits into one blank entry, which the filter drops, leaving an
            // empty list.
            val ids = json.getString("ids").split('|').filter(String::isNotBlank)
            require(ids.size <= 20 && ids.distinct().size == ids.size)
            // first throws when an id is absent from available or belongs to another grade, which
            // ends in the fallback.
            val restored = ids.map { id -> available.first { it.id == id && it.grade == fresh.grade } }
            require(json.getString("contentFingerprint") == fingerprint(restored))
            val restoredIndex = json.getInt("index")
            val restoredAttempts = json.getInt("attempts")
            val restoredState = enumValueOf<AppState>(json.getString("state"))
            val restoredGranted = json.getBoolean("granted")
            val required = json.optInt("requiredCorrectAnswers", fresh.requiredCorrectAnswers)
            val restoredCorrect = json.optInt("correctAnswers", 0)
            // Checkpoints without wrongAnswers count every attempt as wrong when no correct answer
            // is stored.
            val restoredWrong = json.optInt("wrongAnswers", if (restoredCorrect == 0) restoredAttempts else 0)
            val restoredExtraTasks = json.optInt("extraTasksPerWrongAnswer", 0)
            require(restoredExtraTasks in setOf(0, 1, 3, 5) && restoredExtraTasks == fresh.extraTasksPerWrongAnswer)
            // Each wrong answer raises the target by the extra-task count: required 5, extra 3 and
            // 2 wrong answers give 11; Long keeps the product from overflowing.
            val requiredCorrectForCurrentState =
                required + restoredExtraTasks.toLong() * restoredWrong
            require(restoredAttempts >= 0)
            require(required in setOf(1, 3, 5, 10, 15, 20))
            require(required == fresh.requiredCorrectAnswers)
            require(restoredCorrect in 0..requiredCorrectForCurrentState)
            require(restoredWrong >= 0)
            // Index 0 is accepted even with no restored questions; any other value must point into
            // the list.
            require(restoredIndex == 0 || restoredIndex in restored.indices)
            require(restoredGranted == (restoredState == AppState.GRANTED))
            // Per-state invariants: LOCKED has no attempts, TASK still lacks correct answers,
            // FEEDBACK follows at least one wrong answer, and GRANTED has met the target exactly.
            when (restoredState) {
                AppState.LOCKED -> require(restoredAttempts == 0 && restoredIndex == 0)
                AppState.TASK -> require(restoredCorrect < requiredCorrectForCurrentState && restoredIndex in restored.indices)
                AppState.FEEDBACK -> require(restoredWrong >= 1 && restoredIndex in restored.indices)
                AppState.PARENT_UNLOCK -> throw IllegalArgumentException("Failed requirement.")
                AppState.GRANTED -> require(restoredCorrect.toLong() == requiredCorrectForCurrentState)
                AppState.SAFE_FALLBACK, AppState.NORMAL, AppState.EMERGENCY -> Unit
            }
            val sessionId = json.getString("sessionId")
            // The restored session keeps storedRevision rather than the fresh revision, so a
            // checkpoint accepted through the one-step advance still carries the older value.
            fresh.copy(
                questions = restored,
                state = restoredState,
                index = restoredIndex,
                attempts = restoredAttempts,
                granted = restoredGranted,
                sessionId = sessionId,
                requiredCorrectAnswers = required,
                correctAnswers = restoredCorrect,
                wrongAnswers = restoredWrong,
                extraTasksPerWrongAnswer = restoredExtraTasks,
                grantRevision = storedRevision
            )
        }.getOrElse { ChildcareCore.safeFallback(fresh, "SESSION_CHECKPOINT_INVALID") }

    /**
     * Returns a LOCKED session with zeroed counters and RULE_CHANGED as its reason, keeping the
     * fresh questions, session id and grant revision.
     */
    private fun restartForCurrentRule(fresh: Session): Session =
        fresh.copy(
            state = AppState.LOCKED,
            index = 0,
            attempts = 0,
            granted = false,
            fallbackReason = RULE_CHANGED,
            correctAnswers = 0,
            wrongAnswers = 0
        )

    companion object {
        const val RULE_CHANGED = "SESSION_PARENT_RULE_CHANGED"
    }
}
