package bg.childcare.core

object ReviewedQuestionSource {
    /**
     * Stricter than eligible: a passed technical check alone is not enough here.
     */
    fun approvedOnly(candidates: List<Question>): List<Question> = candidates.filter { it.approved }

    /**
     * Keeps questions that are approved or have passed the technical check.
     */
    fun eligible(candidates: List<Question>): List<Question> =
        candidates.filter { it.approved || it.technicallyChecked }
}
