/*
 * Drives one child's task session as a state machine. The session starts in LOCKED, moves to TASK,
 * and each answer leads to the next task, to FEEDBACK or to GRANTED. Problems such as an empty
 * question list or a bad index lead to SAFE_FALLBACK instead. Every function returns a copy of the
 * Session and returns the input unchanged when its state does not apply. Callers run startTask
 * first, then alternate submitAnswer and continueAfterFeedback, and use parentRestore to reset.
 */
package bg.childcare.core

/** Applies sequential task transitions without importing any Android API. */
object ChildcareCore {
    const val MAX_ATTEMPTS = 5
    const val WRONG_ANSWER_LIMIT_ENABLED = false

    private val contacts = setOf("Мама", "Тати", "112")

    private fun normalizeAnswer(value: String): String = value.trim().replace(',', '.')

    fun startTask(session: Session): Session {
        if (session.state != AppState.LOCKED) return session
        // A mismatched grade throws instead of falling back; on an empty list this check passes
        // trivially, so the empty case reaches the fallback below.
        require(session.questions.all { it.grade == session.grade }) { "Questions do not match selected grade" }
        if (session.questions.isEmpty()) return safeFallback(session, "NO_VALID_TASK")
        return session.copy(state = AppState.TASK, index = 0, attempts = 0)
    }

    fun submitAnswer(session: Session, answer: String): Session {
        // In TASK, an index outside the question list is treated as an error and falls back; in
        // any other state the session is returned unchanged.
        if (session.state != AppState.TASK || session.index !in session.questions.indices) {
            return if (session.state == AppState.TASK) safeFallback(session, "TASK_INDEX_OUT_OF_RANGE") else session
        }
        // Blank input is ignored without counting an attempt.
        if (answer.isBlank()) return session
        val correct = session.questions[session.index].acceptedAnswers.any { AnswerMatcher.matches(answer, it) }
        val attempts = session.attempts + 1
        if (correct) {
            val correctAnswers = session.correctAnswers + 1
            return if (correctAnswers >= session.totalRequiredCorrectAnswers)
                session.copy(state = AppState.GRANTED, attempts = attempts, granted = true, correctAnswers = correctAnswers)
            else {
                // Moves on with wraparound, so with three questions index 2 goes to 0. A single
                // question gives -1, so unless one correct answer already granted access, the
                // session falls back.
                val nextIndex = if (session.questions.size > 1) (session.index + 1) % session.questions.size else -1
                if (nextIndex >= 0) session.copy(state = AppState.TASK, index = nextIndex, attempts = attempts, correctAnswers = correctAnswers)
                else safeFallback(session.copy(attempts = attempts, correctAnswers = correctAnswers), "NO_NEXT_TASK")
            }
        } else {
            // A wrong answer keeps the same index; continueAfterFeedback later moves past the
            // question that was answered wrongly.
            return session.copy(state = AppState.FEEDBACK, attempts = attempts, wrongAnswers = session.wrongAnswers + 1)
        }
    }

    fun continueAfterFeedback(session: Session): Session {
        if (session.state != AppState.FEEDBACK) return session
        // Uses the same wraparound rule as a correct answer, so a one-question session cannot
        // continue after feedback.
        val nextIndex = if (session.questions.size > 1) (session.index + 1) % session.questions.size else -1
        if (nextIndex >= 0) return session.copy(state = AppState.TASK, index = nextIndex)
        return safeFallback(session, "NO_NEXT_TASK")
    }

    fun openEmergency(session: Session, contact: String): Session {
        // Only the fixed contact set is accepted, and any other value throws. This works from any
        // state, including GRANTED.
        require(contact in contacts) { "Unknown emergency contact" }
        return session.copy(state = AppState.EMERGENCY, emergencyContact = contact)
    }

    /**
     * Always clears granted, so a fallback can never leave access open.
     */
    fun safeFallback(session: Session, reason: String): Session =
        session.copy(state = AppState.SAFE_FALLBACK, granted = false, fallbackReason = reason)

    fun parentRestore(session: Session): Session {
        val canRestore = session.state == AppState.PARENT_UNLOCK || session.state == AppState.SAFE_FALLBACK ||
            session.state == AppState.EMERGENCY
        // Builds a new Session that carries over only the configuration fields. State, index and
        // counters take the constructor defaults.
        return if (canRestore) Session(
            grade = session.grade,
            questions = session.questions,
            requiredCorrectAnswers = session.requiredCorrectAnswers,
            extraTasksPerWrongAnswer = session.extraTasksPerWrongAnswer,
            parentRuleVersion = session.parentRuleVersion,
            grantRevision = session.grantRevision
        ) else session
    }
}

/**
 * Options are sorted in natural string order, so the displayed order does not depend on how they
 * were stored.
 */
fun Question.visibleExercise(): Pair<String, List<String>> = prompt.trim() to options.sorted()
