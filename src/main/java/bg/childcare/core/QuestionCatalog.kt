/*
 * Supplies question lists from three unconnected sources: a bundled asset file for the running
 * app, a filtered subset of caller-supplied candidates, and a hardcoded draft set. The object
 * holds no state. runtime calls the asset loader again on every call, so callers that need the
 * list more than once should keep the result.
 */
package bg.childcare.core

import android.content.res.AssetManager

object QuestionCatalog {
    /**
     * Always reads the fixed asset name questions.fr.approved.json and passes both false flags
     * unchanged to AssetQuestionLoader.loadFrench.
     */
    fun runtime(assets: AssetManager): List<Question> =
        AssetQuestionLoader.loadFrench(assets, "questions.fr.approved.json", false, false)

    /**
     * No filtering happens here; the result is whatever ReviewedQuestionSource.approvedOnly keeps
     * from candidates.
     */
    fun reviewedCandidates(candidates: List<Question>): List<Question> {
        return ReviewedQuestionSource.approvedOnly(candidates)
    }

    /**
     * Builds a new list on each call: five questions for each grade from 1 to 6, 30 in all, with
     * ids of the form math-g<grade>-<three digits>.
     */
    fun draft(): List<Question> {
        // Every entry keeps approved = false and a single accepted answer. Each choice item lists
        // its answer among its options; for example, math-g1-003 expects "5" from ["5", "2"].
        return listOf(
            Question("math-g1-001", 1, "Колко е 3 + 4?", "7", answerType = "number"),
            Question("math-g1-002", 1, "Колко е 9 - 2?", "7"),
            Question("math-g1-003", 1, "Кое число е по-голямо: 5 или 2?", "5", answerType = "choice", options = listOf("5", "2")),
            Question("math-g1-004", 1, "Колко е 8 + 5?", "13"),
            Question("math-g1-005", 1, "Колко е 15 - 6?", "9"),
            Question("math-g2-001", 2, "Колко е 125 + 30?", "155"),
            Question("math-g2-002", 2, "Колко е 300 - 75?", "225"),
            Question("math-g2-003", 2, "Колко е 4 x 5?", "20"),
            Question("math-g2-004", 2, "Колко е 18 : 3?", "6"),
            Question("math-g2-005", 2, "Колко сантиметра има в 1 метър?", "100"),
            Question("math-g3-001", 3, "Колко е 7 x 8?", "56"),
            Question("math-g3-002", 3, "Колко е 9 x 6?", "54"),
            Question("math-g3-003", 3, "Колко е 45 : 5?", "9"),
            Question("math-g3-004", 3, "Колко е 36 + 27?", "63"),
            Question("math-g3-005", 3, "Колко е 80 - 34?", "46"),
            Question("math-g4-001", 4, "Коя дроб е равна на една половина?", "2/4", answerType = "choice", options = listOf("1/3", "2/4", "3/4")),
            Question("math-g4-002", 4, "Колко е 6 x 7 + 2?", "44"),
            Question("math-g4-003", 4, "Квадрат със страна 5 cm има обиколка?", "20"),
            Question("math-g4-004", 4, "Колко е 144 : 12?", "12"),
            Question("math-g4-005", 4, "Колко е 1250 + 375?", "1625"),
            Question("math-g5-001", 5, "Колко е 2,5 + 1,5?", "4"),
            Question("math-g5-002", 5, "Колко е 1/2 + 1/4?", "3/4", answerType = "choice", options = listOf("1/2", "2/4", "3/4")),
            Question("math-g5-003", 5, "Колко е 10% от 50?", "5"),
            Question("math-g5-004", 5, "Ако x + 7 = 12, колко е x?", "5"),
            Question("math-g5-005", 5, "Колко е 4,2 - 1,7?", "2,5"),
            Question("math-g6-001", 6, "Колко е 25% от 80?", "20"),
            Question("math-g6-002", 6, "Ако 2x = 18, колко е x?", "9"),
            Question("math-g6-003", 6, "Колко е -3 + 8?", "5"),
            Question("math-g6-004", 6, "Ако 2 тетрадки струват 6 лв., колко струва 1?", "3"),
            Question("math-g6-005", 6, "Колко е 50% от 36?", "18")
        )
    }
}
