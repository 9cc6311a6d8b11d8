/*
 * Checks that a finished session matches the configured task settings, and stops one session from
 * issuing more than one grant.
 */
package bg.childcare.device

import bg.childcare.core.AppState
import bg.childcare.core.Session

object LearningAccessPolicy {
    /**
     * Needs GRANTED state and the granted flag, settings equal to the configuration and within the
     * allowed sets, and correct answers equal to the total required. A session built with other
     * settings fails.
     */
    fun completed(
        session: Session,
        configuredRequired: Int,
        configuredExtra: Int = 0,
    ): Boolean =
        session.state == AppState.GRANTED &&
            session.granted &&
            session.requiredCorrectAnswers == configuredRequired &&
            session.extraTasksPerWrongAnswer == configuredExtra &&
            configuredExtra in setOf(0, 1, 3, 5) &&
            session.wrongAnswers >= 0 &&
            session.correctAnswers.toLong() == session.totalRequiredCorrectAnswers &&
            configuredRequired in setOf(1, 3, 5, 10, 15, 20)

    /** A non-blank session may issue a grant only once. */
    fun mayIssue(sessionId: String, lastGrantedSessionId: String?): Boolean =
        sessionId.isNotBlank() && sessionId != lastGrantedSessionId
}
