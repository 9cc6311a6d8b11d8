/*
 * Builds a summary of a session from its grade, attempted and correct task counts and elapsed
 * time, validated on construction so that no count is negative or inconsistent.
 */
package bg.childcare.core

/** Aggregate session result without child-identifying data. */
data class SessionSummary(val grade: Int, val attemptedTasks: Int, val correctTasks: Int, val elapsedMillis: Long) {
    init {
        require(grade in 1..6) { "Invalid grade" }
        require(attemptedTasks >= 0) { "Attempt count cannot be negative" }
        require(correctTasks in 0..attemptedTasks) { "Correct count must be within attempts" }
        require(elapsedMillis >= 0) { "Elapsed time cannot be negative" }
    }
    /**
     * Integer division floors the result: 2 correct out of 3 gives 66.
     */
    val successPercent: Int get() = if (attemptedTasks == 0) 0 else correctTasks * 100 / attemptedTasks
    companion object {
        fun from(session: Session, elapsedMillis: Long): SessionSummary {
            require(elapsedMillis >= 0) { "Elapsed time cannot be negative" }
            return SessionSummary(
                grade = session.grade,
                attemptedTasks = session.attempts,
                correctTasks = if (session.granted) 1 else 0,
                elapsedMillis = elapsedMillis
            )
        }
    }
}
