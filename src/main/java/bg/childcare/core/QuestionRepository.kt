/*
 * Selects reviewed questions for practice by grade, subject, term and teaching week.
 * allFor(settings) either hands off to the cumulative overload or matches each question's primary
 * and extra practice slots against the parent's term and week filters. Every path drops duplicates
 * by visible exercise. forGrade and after cycle through a grade's pool with a wrapping offset.
 */
package bg.childcare.core

class QuestionRepository(private val questions: List<Question>) {
    fun allFor(settings: ParentSettings): List<Question> {
        if (settings.legacyCumulativeSelection) return allFor(settings.grade, settings.subjects, settings.term, settings.teachingWeek)
        // When neither filter can narrow the pool (term filter off, and week filter off or with no
        // weeks chosen), nothing is returned rather than the whole grade.
        if (!settings.termFilterEnabled && (!settings.weekFilterEnabled || settings.teachingWeeks.isEmpty())) return emptyList()

        return ReviewedQuestionSource.eligible(questions)
            .filter { it.grade == settings.grade && it.subject in settings.subjects && it.scheduledFor(settings) }
            .distinctBy { it.visibleExercise() }
    }

    private fun Question.scheduledFor(settings: ParentSettings): Boolean =
        buildList {
            val primaryTerm = term
            val primaryWeek = teachingWeek
            if (primaryTerm != null && primaryWeek != null) add(QuestionPracticeSlot(primaryTerm, primaryWeek))
            addAll(practiceSlots)
        }.any { settings.includes(it) }

    private fun ParentSettings.includes(slot: QuestionPracticeSlot): Boolean =
        (!termFilterEnabled || slot.term == term) && (!weekFilterEnabled || slot.teachingWeek in teachingWeeks)

    fun allForGrade(grade: Int): List<Question> =
        ReviewedQuestionSource.eligible(questions)
            .filter { it.grade == grade }
            .distinctBy { it.visibleExercise() }

    fun allFor(grade: Int, subjects: List<String>, term: Int, teachingWeek: Int = CurriculumWeekPolicy.range(grade, subjects, term).first): List<Question> {
        val selectedWeek = CurriculumWeekPolicy.normalize(grade, subjects, term, teachingWeek)
        return ReviewedQuestionSource.eligible(questions)
            .filter { question ->
                question.grade == grade &&
                    question.subject in subjects &&
                    question.term?.let { questionTerm ->
                        if (questionTerm == term) true
                        else if ((grade >= 3 || (grade == 1 && question.subject == "bulgarian_language_literature")) && term == 2) questionTerm == 1
                        else false
                    } ?: true &&
                    (question.term?.let { questionTerm ->
                        question.teachingWeek?.let { questionWeek ->
                            questionWeek in CurriculumWeekPolicy.range(question.grade, listOf(question.subject), questionTerm) && questionWeek <= selectedWeek
                        }
                    } ?: false)
            }
            .distinctBy { it.visibleExercise() }
    }

    fun forGrade(grade: Int, count: Int = 5, offset: Int = 0): List<Question> {
        require(grade in 1..6) { "Grade must be between 1 and 6" }
        require(count in 1..5) { "Invalid question count" }
        val gradeQuestions = allForGrade(grade)
        require(gradeQuestions.size >= count) { "Not enough reviewed questions for grade $grade" }
        // floorMod wraps the offset: with 7 questions, count 5 and offset 5, the indices are 5, 6,
        // 0, 1, 2.
        return List(count) { gradeQuestions[Math.floorMod(it + offset, gradeQuestions.size)] }
    }

    fun after(grade: Int, lastId: String): List<Question> {
        val gradeQuestions = allForGrade(grade)
        val index = gradeQuestions.indexOfFirst { it.id == lastId }
        // An unknown lastId gives index -1, so the offset is 0 and the list starts from the first
        // question.
        return forGrade(grade, offset = index + 1)
    }
}
