/*
 * Turns an older single selected week into a set of weeks running from the term start up to that
 * week. termEnabled reports which grade, subject and term combinations still offer a second term.
 */
package bg.childcare.core

object CurriculumSelectionMigration {
    fun weeks(grade: Int, subjects: List<String>, term: Int, week: Int): Set<Int> {
        // For these term-2 cases the set starts at week 1 rather than the policy's term-2 start.
        val startWeek = when {
            term == 2 && grade >= 3 -> 1
            term == 2 && grade == 1 && subjects.contains("bulgarian_language_literature") -> 1
            else -> CurriculumWeekPolicy.range(grade, subjects, term).first
        }
        // An out-of-range week snaps to the term start. For example, grade 2, math, term 1 and
        // week 40 give {1}.
        val legacyWeek = CurriculumWeekPolicy.normalize(grade, subjects, term, week)
        return (startWeek..legacyWeek).toSet()
    }

    /**
     * && binds tighter than ||, so term 2 is disabled for grade 3 and above, and for grade 1 with
     * this subject.
     */
    fun termEnabled(grade: Int, subjects: List<String>, term: Int): Boolean =
        term != 2 || grade < 3 && !(grade == 1 && subjects.contains("bulgarian_language_literature"))
}
