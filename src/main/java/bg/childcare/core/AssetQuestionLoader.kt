/*
 * Reads a JSON array of question rows from an asset and maps each row to a Question. French
 * loading adds gates on language, subject, source id and review status, with private-build and
 * internal-play flags admitting rows still under review. Practice slots are checked against
 * curriculum week ranges, and a bad slot throws, so one malformed row fails the whole load rather
 * than being skipped. A final filter keeps only rows that are approved or technically checked,
 * with grade 1 to 6, a non-blank prompt and at least one accepted answer.
 */
package bg.childcare.core

import android.content.res.AssetManager
import org.json.JSONArray

object AssetQuestionLoader {
    fun load(assets: AssetManager, fileName: String = "questions.runtime.json"): List<Question> =
        parseJson(assets.open(fileName).bufferedReader().use { it.readText() })

    /**
     * privateBuild and playInternal only widen which French rows under review are kept.
     */
    fun loadFrench(assets: AssetManager, fileName: String, privateBuild: Boolean, playInternal: Boolean = false): List<Question> =
        parseFrench(assets.open(fileName).bufferedReader().use { it.readText() }, privateBuild, playInternal)

    internal fun parseFrench(json: String, privateBuild: Boolean, playInternal: Boolean = false): List<Question> = parseRows(json, french = true, privateBuild = privateBuild, playInternal = playInternal)

    internal fun parseJson(json: String): List<Question> = parseRows(json)

    private fun parseRows(
        json: String,
        french: Boolean = false,
        privateBuild: Boolean = false,
        playInternal: Boolean = false,
    ): List<Question> {
        val rows = JSONArray(json)
        // Rows refused by the French gate become null and are dropped here; the trailing filter
        // then applies to every path.
        return (0 until rows.length()).mapNotNull { index ->
        val row = rows.getJSONObject(index)
        // A missing key yields an empty list rather than an error.
        fun strings(key: String): List<String> = row.optJSONArray(key)?.let { values -> (0 until values.length()).map { values.getString(it) } } ?: emptyList()
        val options = strings("options")
        val hints = strings("hints")
        val grade = row.getInt("grade")
        val rawSubject = row.optString("subject", "math")
        // Non-French rows need only the approved status; French rows also need runtimeAllowed.
        val publicRuntime = row.optString("reviewStatus") == "approved" && (!french || row.optBoolean("runtimeAllowed"))
        // Both test gates admit only French rows under review that are not runtime-allowed, each
        // keyed by its own flag and row field.
        val privateTest = french && privateBuild && row.optString("reviewStatus") == "needs_review" && !row.optBoolean("runtimeAllowed") && row.optBoolean("privateTestAllowed")
        val internalTest = french && playInternal && row.optString("reviewStatus") == "needs_review" && !row.optBoolean("runtimeAllowed") && row.optString("internalTestReview") == "fr-full-pilot-v1"
        // Non-French rows always pass this gate.
        if (french && (row.optString("language") != "fr" || rawSubject !in setOf("math", "french_language") || row.optString("sourceId").isBlank() || (!publicRuntime && !privateTest && !internalTest))) return@mapNotNull null
        // French-language rows take the same subject key as literature rows, which
        // CurriculumWeekPolicy and the technical check below then see.
        val subject = if (rawSubject == "french_language") "bulgarian_language_literature" else rawSubject
        val firewallAddition = row.optString("runtimeApproval") == "alden-2026-10-31-bel-additions" &&
            row.optString("id").startsWith("bel-new20261031-g$grade-")
        // isNull is true for a missing key as well as an explicit null, so both give null.
        val term = if (row.isNull("term")) null else row.getInt("term")
        val teachingWeek = if (row.isNull("teachingWeek")) null else row.getInt("teachingWeek")
        // Review slots must lie inside the term's curriculum weeks and not before the topic is introduced.
        val reviewSlots = if (!row.has("practiceSlots")) emptyList() else {
            // practiceSlots present but not an array throws instead of being ignored.
            val raw = row.opt("practiceSlots") as? JSONArray
                ?: throw IllegalArgumentException("INVALID_REVIEW_METADATA_TYPE")
            // Slots need a term of 1 or 2 and a teaching week, since both set the week limits
            // below.
            require(grade in 1..6 && term in 1..2 && teachingWeek != null) { "INVALID_REVIEW_PREREQUISITE" }
            val introduction = if (row.has("introductionWeek")) {
                // The as? Int cast rejects strings and non-integer numbers; the week must lie
                // between 1 and the grade's year length.
                val value = row.opt("introductionWeek") as? Int
                require(value != null && value in 1..CurriculumWeekPolicy.yearWeeks(grade, french && !privateBuild)) { "INVALID_INTRODUCTION_WEEK" }
                value
            } else teachingWeek
            // The later of the two weeks wins, e.g. teaching week 5 with introduction week 8
            // allows slots only from week 8.
            val minimumReviewWeek = maxOf(teachingWeek, introduction)
            (0 until raw.length()).map { slotIndex ->
                val item = raw.getJSONObject(slotIndex)
                val slotTerm = item.opt("term") as? Int
                val slotWeek = item.opt("teachingWeek") as? Int
                require(slotTerm != null && slotWeek != null) { "INVALID_REVIEW_SLOT_TYPE" }
                // The week range comes from the slot's own term and the relabelled subject; a term
                // outside 1..2 leaves it null.
                val weekRange = slotTerm.takeIf { value -> value in 1..2 }
                    ?.let { value ->
                        CurriculumWeekPolicy.range(grade, listOf(subject), value, french && !privateBuild)
                    }
                // The same minimum week applies whatever term the slot names.
                require(slotTerm in 1..2 && weekRange != null && slotWeek in weekRange && slotWeek >= minimumReviewWeek) { "INVALID_REVIEW_SLOT" }
                QuestionPracticeSlot(slotTerm, slotWeek)
            }.distinct()
        }
        // technicallyChecked is true for French test rows; for other rows it needs math with the
        // math check tag, or a runtime-allowed literature choice question with a listed approval,
        // at least three non-blank distinct options (two for grade-1 additions) and exactly one
        // accepted answer appearing once among them.
        Question(
            row.getString("id"), row.getInt("grade"), row.getString("prompt"), row.getJSONArray("acceptedAnswers").getString(0),
            publicRuntime, row.optString("answerType", "number"), options, row.optString("topic", ""), row.optString("explanation", ""),
            hints, (0 until row.getJSONArray("acceptedAnswers").length()).map { row.getJSONArray("acceptedAnswers").getString(it) },
            privateTest || internalTest || (!french && (
                row.optString("technicalValidation") == "math-checked-v1" && subject == "math" ||
                    (
                        row.optString("technicalValidation") == "bel-checked-v1" &&
                            row.optString("subject") == "bulgarian_language_literature" &&
                            row.optBoolean("runtimeAllowed", false) &&
                            (
                                (row.optString("runtimeApproval") in setOf("alden-2026-10-14-bel-expansion", "alden-2026-10-18-bel-editorial-private-test") || firewallAddition) &&
                                    row.optString("answerType") == "choice"
                                ) &&
                            options.size >= (if (firewallAddition && grade == 1) 2 else 3) &&
                            options.none { it.isBlank() } &&
                            options.distinct().size == options.size &&
                            row.getJSONArray("acceptedAnswers").length() == 1 &&
                            options.count { it == row.getJSONArray("acceptedAnswers").getString(0) } == 1
                        )
                )),
            subject,
            term,
            teachingWeek,
            row.optString("spokenPrompt").takeIf { it.isNotBlank() },
            reviewSlots,
            row.optString("mentalTaskType", ""),
        )
    }.filter {
        (it.approved || it.technicallyChecked) &&
        it.grade in 1..6 &&
        it.prompt.isNotBlank() &&
        it.acceptedAnswers.isNotEmpty()
    }
    }
}
