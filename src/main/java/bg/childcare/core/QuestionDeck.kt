/*
 * Builds question sessions from shuffled ID decks, held as immutable QuestionDeckState values that
 * callers pass in and get back. draw moves a cursor through a deck, reshuffles when it runs out,
 * and swaps later IDs forward to avoid repeating a topic or, for mental-math decks, to follow the
 * five-slot pattern. drawOrderedMath draws each mental subtype from its own queue and interleaves
 * the results by that pattern. orderedMathBatchSize and sessionSize cap session length. Callers
 * must keep each returned next state to continue the rotation.
 */
package bg.childcare.core

import java.security.SecureRandom
import java.util.Random

object QuestionDeck {
    /**
     * One cycle of mental slots; mentalCounts turns it into per-cycle needs: calculation 2,
     * unknown 1, logic 1, word 1.
     */
    private val mentalPattern = listOf(
        "calculation",
        "calculation",
        "unknown",
        "logic",
        "word",
    )
    private val mentalCounts: Map<String, Int> =
        mentalPattern.groupingBy { it }.eachCount()

    /** Largest whole mental-math share that every mental subtype can supply. */
    internal fun orderedMathBatchSize(
        counts: Map<String, Int>,
        requested: Int,
        companionCount: Int? = null,
    ): Int {
        require(requested in 1..20)
        // Cycles needed, rounded up: (12 + 4) / 5 = 3.
        val limit = (requested + mentalPattern.lastIndex) / mentalPattern.size
        // Whole cycles each subtype's supply covers, e.g. 5 calculation questions give 5 / 2 = 2;
        // a missing subtype gives 0.
        val supplyLimit = mentalCounts.minOf { (subtype, need) ->
            (counts[subtype] ?: 0) / need
        }
        // With no companion count this term equals limit and adds no cap.
        val byCompanion = companionCount
            ?.let { it / mentalPattern.size }
            ?: limit
        // Converts cycles back to questions, so the result is a multiple of 5: limits 3, 2 and 3
        // give 10.
        return minOf(limit, supplyLimit, byCompanion) * mentalPattern.size
    }

    internal fun drawOrderedMath(
        queues: Map<String, QuestionDeckState>,
        count: Int,
        random: Random = SecureRandom(),
        topicForId: (String) -> String = { "" },
    ): OrderedMathDraw {
        require(count >= mentalPattern.size && count <= 20)
        require(count % mentalPattern.size == 0)
        // Each subtype must have a queue, since getValue throws otherwise; count 10 draws 4
        // calculation IDs and 2 of each other subtype.
        val batches = mentalCounts.mapValues { (subtype, need) ->
            draw(
                state = queues.getValue(subtype),
                count = need * (count / mentalPattern.size),
                random = random,
                topicForId = topicForId,
            )
        }
        val cursors = batches.mapValues { it.value.ids.iterator() }
        // Slot i takes the next ID of subtype mentalPattern[i % 5]; batch sizes match the slot
        // counts exactly, so next() does not run out.
        val ids = List(count) { slot ->
            cursors.getValue(mentalPattern[slot % mentalPattern.size]).next()
        }
        return OrderedMathDraw(ids, batches.mapValues { it.value.next })
    }

    fun sessionSize(questions: List<Question>, requested: Int): Int {
        require(requested in 1..20)
        // Repeated ids count once.
        val eligible = questions.distinctBy { it.id }
        require(eligible.isNotEmpty()) { "No eligible questions" }
        val math = eligible.count { it.subject == "math" }
        val bulgarian = eligible.count {
            it.subject == "bulgarian_language_literature"
        }
        // When both subjects exist the session alternates them, so 3 math and 7 language cap it at
        // 6; otherwise every eligible question counts.
        val capacity = if (math > 0 && bulgarian > 0) {
            minOf(math, bulgarian) * 2
        } else {
            eligible.size
        }
        return minOf(requested, capacity)
    }

    fun <T> alternate(
        math: List<T>,
        language: List<T>,
        startsWithMath: Boolean,
    ): List<T> {
        val total = math.size + language.size
        // When math starts, it takes the even slots. For example, 5 items starting with math need
        // 3 math and 2 language.
        val expectedMath =
            if (startsWithMath) (total + 1) / 2 else total / 2
        require(math.size == expectedMath)
        var mathIndex = 0
        var languageIndex = 0
        // Math fills even slots when it starts and odd slots otherwise; each index advances only
        // on its own list.
        return List(total) { slot ->
            val takesMath = (slot % 2 == 0) == startsWithMath
            if (takesMath) math[mathIndex++] else language[languageIndex++]
        }
    }

    fun new(ids: List<String>, random: Random = SecureRandom()): QuestionDeckState {
        require(ids.isNotEmpty()) { "Question deck must not be empty" }
        require(ids.distinct().size == ids.size) { "Question deck IDs must be unique" }
        return QuestionDeckState(
            ids = ids.shuffled(random),
            cursor = 0,
        )
    }

    fun draw(
        state: QuestionDeckState,
        count: Int,
        random: Random = SecureRandom(),
        kindForId: (String) -> String = { "" },
        topicForId: (String) -> String = { "" },
    ): QuestionDeckDraw {
        // Capping count at the deck size, together with the reshuffle ordering below, keeps the
        // IDs of one draw distinct.
        require(count in 1..state.ids.size) {
            "Question deck draw exceeds available questions"
        }
        var current = state
        // When every ID has a mental-math kind, draws follow the mental pattern order.
        val orderedMental = current.ids.all { kindForId(it) in mentalPattern }
        val drawn = mutableListOf<String>()
        while (drawn.size < count) {
            // Deck used up: begin a new shuffled round that keeps the last ID and topic for the
            // checks below.
            if (current.cursor == current.ids.size) {
                val last = current.lastDrawnId
                val queued = current.ids.shuffled(random).toMutableList()
                val sameSessionAlreadyPlanned = drawn.toSet()
                // sortedBy is stable and false sorts first, so IDs not yet drawn in this call stay
                // in front in shuffled order.
                val ordered = queued.sortedBy { sameSessionAlreadyPlanned.contains(it) }
                    .toMutableList()
                // Stops the previous call's last ID from opening the new round; IDs are unique, so
                // another ID exists to swap in.
                if (ordered.size > 1 && ordered.first() == last) {
                    val swap = ordered.indexOfFirst { it != last }
                    ordered[0] = ordered[swap].also { ordered[swap] = ordered[0] }
                }
                current = QuestionDeckState(ordered, 0, last, current.lastDrawnTopic)
            }
            val nextTopic = topicForId(current.ids[current.cursor])
            if (orderedMental) {
                // Candidates are undrawn positions from the cursor on, preferring the kind the
                // pattern needs at cursor % 5.
                val unused = current.cursor.until(current.ids.size)
                    .filter { current.ids[it] !in drawn }
                val requiredKind = mentalPattern[current.cursor % mentalPattern.size]
                val eligible = unused.filter {
                    kindForId(current.ids[it]) == requiredKind
                }.ifEmpty { unused }
                // Takes the first candidate whose topic differs from the last one, else the first
                // candidate, and swaps it to the cursor.
                val position = eligible.firstOrNull {
                    topicForId(current.ids[it]) != current.lastDrawnTopic
                } ?: eligible.first()
                if (position != current.cursor) {
                    val reordered = current.ids.toMutableList().also {
                        it[position] = it[current.cursor].also { _ ->
                            it[current.cursor] = it[position]
                        }
                    }
                    current = current.copy(
                        ids = reordered,
                    )
                }
            } else {
                // Swaps in the first later undrawn ID with another topic; if none exists, the
                // repeat stays.
                if (current.lastDrawnTopic != null && nextTopic == current.lastDrawnTopic) {
                    val replacement = (current.cursor + 1).until(current.ids.size)
                        .firstOrNull {
                            current.ids[it] !in drawn &&
                                topicForId(current.ids[it]) != current.lastDrawnTopic
                        }
                    if (replacement != null) {
                        val reordered = current.ids.toMutableList().also {
                            it[replacement] = it[current.cursor].also { _ ->
                                it[current.cursor] = it[replacement]
                            }
                        }
                        current = current.copy(
                            ids = reordered,
                        )
                    }
                }
            }
            val nextId = current.ids[current.cursor]
            drawn += nextId
            // The recorded topic feeds the next iteration's and next call's repeat check.
            current = current.copy(
                cursor = current.cursor + 1,
                lastDrawnId = nextId,
                lastDrawnTopic = topicForId(nextId),
            )
        }
        return QuestionDeckDraw(drawn, current)
    }
}
