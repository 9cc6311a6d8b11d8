/*
 * Names a practice slot by a term and a teaching week.
 */
package bg.childcare.core

data class QuestionPracticeSlot(val term: Int, val teachingWeek: Int)
