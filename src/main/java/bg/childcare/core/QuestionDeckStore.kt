/*
 * Picks a session's questions for one grade and keeps each pool's deck position in private shared
 * preferences, so later sessions carry on from where earlier ones stopped. next filters by grade
 * and then takes one of three paths: math ordered by mental task type, strict alternation between
 * math and language, or a plain draw from the whole pool. Deck states are stored as JSON under
 * keys built from a hash of the sorted ids. Every write is committed, and a write that reports
 * failure throws through check.
 */
package bg.childcare.core

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

class QuestionDeckStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("childcare_question_decks", Context.MODE_PRIVATE)

    fun next(
        grade: Int,
        available: List<Question>,
        count: Int = 5
    ): List<Question> {
        // A grade outside 1..6 throws IllegalArgumentException before any stored state is read.
        require(grade in 1..6) { "Grade must be between 1 and 6" }
        // Only the first question with a given id is kept, so the pool hashes the same way as a
        // set of ids.
        val questions = available.filter { it.grade == grade }.distinctBy { it.id }
        val total = QuestionDeck.sessionSize(questions, count)
        val math = questions.filter { it.subject == "math" }
        val language = questions.filter { it.subject == "bulgarian_language_literature" }
        // One unapproved math question is enough to send the session to the alternation or plain
        // paths.
        if (grade >= 2 && math.isNotEmpty() && math.all { it.approved }) {
            val groups = math.groupBy { it.mentalTaskType }
            // Math only gets half of the session when language questions are mixed in; language
            // matches math's whole rounds, so it also caps them at half the session.
            val mathCount = if (language.isNotEmpty()) (count + 1) / 2 else count
            val counts = groups.mapValues { it.value.size }
            // Example: count 5 with 7 language questions gives mathCount 3 and a language cap of
            // min(7, 5/2) = 2. A result of 0 falls through to the paths below.
            val mathTotal = QuestionDeck.orderedMathBatchSize(counts, mathCount, language.size.takeIf { it > 0 }?.let { minOf(it, count / 2) })
            if (mathTotal > 0) return drawOrderedMath(questions, math, groups, language, mathTotal)
        }
        if (math.isNotEmpty() && language.isNotEmpty()) {
            // The key hashes the ids of the whole filtered pool, so adding or removing any
            // question starts the alternation again with math first.
            val cycleKey = "next-math-${key(questions.map { it.id })}"
            val mathFirst = prefs.getBoolean(cycleKey, true)
            // Example: total 5 with mathFirst gives 3 math and 2 language questions. The flag is
            // then stored as false, so the next session gives 2 math and 3 language.
            val mathCount = if (mathFirst) (total + 1) / 2 else total / 2
            val languageCount = total - mathCount
            // The session is not shortened when a subject is short; the call throws instead.
            require(math.size >= mathCount && language.size >= languageCount) { "Not enough questions for strict subject alternation" }
            val selected = QuestionDeck.alternate(drawPool(math, mathCount), drawPool(language, languageCount), mathFirst)
            // An odd session flips which subject opens the next one
            check(prefs.commitEdit { putBoolean(cycleKey, if (total % 2 == 0) mathFirst else !mathFirst) })
            return selected
        }
        return drawPool(questions, total)
    }

    private fun drawOrderedMath(
        questions: List<Question>,
        math: List<Question>,
        groups: Map<String, List<Question>>,
        language: List<Question>,
        total: Int
    ): List<Question> {
        // Each mental task type keeps its own deck, stored under the math pool's hash plus "/" and
        // the type.
        val mathKey = key(math.map { it.id })
        val states = groups.mapValues { group ->
            val subtypeIds = group.value.map { it.id }
            load(subtypeIds, "$mathKey/${group.key}") ?: QuestionDeck.new(subtypeIds)
        }
        val byId = questions.associateBy { it.id }
        val mathDraw = QuestionDeck.drawOrderedMath(
            states, total,
            topicForId = { byId.getValue(it).topic }
        )
        val languageIds = language.map { it.id }
        val languageDraw = if (languageIds.isEmpty()) null else {
            val state = load(languageIds) ?: QuestionDeck.new(languageIds)
            // Language is asked for the same number as the math batch, so the two lists can be
            // interleaved.
            QuestionDeck.draw(state, total, topicForId = { byId.getValue(it).topic })
        }
        // All math queues and the language deck go into one edit, so one commit advances all of
        // them together.
        check(prefs.commitEdit {
            mathDraw.queues.forEach { (subtype, state) -> putString("$mathKey/$subtype", encode(state)) }
            languageDraw?.let { putString(key(languageIds), encode(it.next)) }
        })
        // Math opens the alternation on this path.
        val selected = languageDraw?.ids?.let { QuestionDeck.alternate(mathDraw.ids, it, true) } ?: mathDraw.ids
        return selected.map(byId::getValue)
    }

    private fun drawPool(questions: List<Question>, count: Int): List<Question> {
        // A zero count returns without reading or advancing any deck.
        if (count == 0) return emptyList()
        val ids = questions.map { it.id }
        val state = load(ids) ?: QuestionDeck.new(ids)
        val byId = questions.associateBy { it.id }
        // A kind is given only for math in grades 2 to 6; for any other question it is empty. The
        // topic is empty when the id is not in the pool.
        val draw = QuestionDeck.draw(
            state,
            count,
            kindForId = { id ->
                byId[id]
                    ?.takeIf { it.subject == "math" && it.grade in 2..6 }
                    ?.mentalTaskType.orEmpty()
            },
            topicForId = { id -> byId[id]?.topic.orEmpty() }
        )
        // The state is saved before the ids are mapped back to questions, so an unknown id throws
        // after the deck has already advanced.
        save(ids, draw.next)
        return draw.ids.map { id -> byId[id]
            ?: error("Stored question is no longer available") }
    }

    /**
     * Sorting makes the key independent of list order, and the NUL separator keeps ids from
     * merging across boundaries. Each digest byte becomes two lowercase hex digits, 64 in all.
     */
    private fun key(ids: List<String>): String =
        "pool-" + MessageDigest.getInstance("SHA-256")
            .digest(ids.sorted().joinToString("\u0000").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * A missing entry, bad JSON or a different id set returns null, and callers then start a new
     * deck.
     */
    private fun load(ids: List<String>, key: String = key(ids)): QuestionDeckState? = runCatching {
        val raw = prefs.getString(key, null) ?: return null
        val json = JSONObject(raw)
        val storedIds = json.getString("ids").split('|').filter(String::isNotBlank)
        // Only the set of ids must match; the stored order is kept.
        require(storedIds.size == ids.size && storedIds.toSet() == ids.toSet())
        QuestionDeckState(
            ids = storedIds,
            cursor = json.getInt("cursor"),
            lastDrawnId = json.optString("lastDrawnId").takeIf(String::isNotBlank),
            lastDrawnTopic = json.optString("lastDrawnTopic").takeIf(String::isNotBlank)
        )
    }.getOrNull()

    /**
     * JSONObject.put with null drops the key, and load's optString then reads it back as blank,
     * which becomes null again.
     */
    private fun encode(state: QuestionDeckState) = JSONObject()
        .put("ids", state.ids.joinToString("|"))
        .put("cursor", state.cursor)
        .put("lastDrawnId", state.lastDrawnId)
        .put("lastDrawnTopic", state.lastDrawnTopic)
        .toString()

    private fun save(ids: List<String>, state: QuestionDeckState) {
        check(prefs.commitEdit { putString(key(ids), encode(state)) })
    }
}
