/*
 * Computes valid week numbers from grade, subjects, term and the french flag, and clamps a chosen
 * week into that range.
 */
package bg.childcare.core

object CurriculumWeekPolicy {
    /**
     * Grades outside 1..6 throw; the french flag overrides the grade-based count.
     */
    fun yearWeeks(grade: Int, french: Boolean = false): Int =
        when { grade !in 1..6 -> throw IllegalArgumentException("INVALID_GRADE"); french -> 37; grade <= 3 -> 32; else -> 34 }

    fun firstTermWeeks(grade: Int, subject: String): Int =
        if (grade == 5 && subject == "math") 17 else 18

    /**
     * Term 1 ends at the latest first-term end among the subjects, and term 2 starts after the
     * earliest. For grade 5 with math plus another subject, the ends are 17 and 18, so term 1 is
     * 1..18 and term 2 is 18..34, overlapping at 18.
     */
    fun range(grade: Int, subjects: List<String>, term: Int, french: Boolean = false): IntRange {
        require(term in 1..2) { "INVALID_TERM" }
        require(subjects.isNotEmpty()) { "INVALID_SUBJECTS" }
        val firsts = subjects.map { firstTermWeeks(grade, it) }
        return if (term == 1) 1..firsts.max()
        else (firsts.min() + 1)..yearWeeks(grade, french)
    }

    fun normalize(grade: Int, subjects: List<String>, term: Int, week: Int, french: Boolean = false): Int {
        val allowed = range(grade, subjects, term, french)
        return if (week in allowed) week else allowed.first
    }
}
