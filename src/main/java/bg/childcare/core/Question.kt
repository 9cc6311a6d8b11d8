/*
 * Holds one quiz question as an immutable value: grade, prompt and expected answer, plus optional
 * choices, hints, scheduling and review flags.
 */
package bg.childcare.core

/**
 * acceptedAnswers defaults to a one-element list built from answer, so copy(answer = ...) leaves
 * the old accepted list in place.
 */
data class Question(
    val id: String,
    val grade: Int,
    val prompt: String,
    val answer: String,
    val approved: Boolean = false,
    val answerType: String = "number",
    val options: List<String> = emptyList(),
    val topic: String = "",
    val explanation: String = "",
    val hintSteps: List<String> = emptyList(),
    val acceptedAnswers: List<String> = listOf(answer),
    val technicallyChecked: Boolean = false,
    val subject: String = "math",
    val term: Int? = null,
    val teachingWeek: Int? = null,
    val spokenPrompt: String? = null,
    val practiceSlots: List<QuestionPracticeSlot> = emptyList(),
    val mentalTaskType: String = ""
)
