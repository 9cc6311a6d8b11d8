/*
 * Accepts a grade's list only if every question matches the grade and has a nonblank id and
 * prompt, all pass review, ids are unique, and at least two visible exercises differ, so an empty
 * list fails.
 */
package bg.childcare.core

object QuestionPoolPolicy {
    const val UNAVAILABLE_REASON = "INSUFFICIENT_QUESTION_POOL"

    fun isUsable(questions: List<Question>, grade: Int) =
        questions.all {
            it.grade == grade && it.id.isNotBlank() && it.prompt.isNotBlank()
        } &&
            ReviewedQuestionSource.eligible(questions).size == questions.size &&
            questions.distinctBy(Question::id).size == questions.size &&
            questions.distinctBy(Question::visibleExercise).size >= 2
}
