/*
 * Picks a picture for a grade 1 maths question by matching its lowercased prompt against fixed
 * Bulgarian and French wordings. There are three wordings: the time one hour later, adding apples,
 * and a plain addition or subtraction. The match must cover the whole prompt. A picture is
 * returned only when the computed result is one of the question's accepted answers, so the hint
 * never contradicts the marking.
 */
package bg.childcare.core

object HintVisualPlanner {
    fun forQuestion(question: Question): HintVisual? {
        if (question.grade != 1 || question.subject != "math") return null
        val prompt = question.prompt.lowercase()
        val clock = Regex("сега е (\\d{1,2}) часа\\. колко ще е часът след 1 час\\?")
            .matchEntire(prompt)
            ?: Regex("il est (\\d{1,2}) heures\\. quelle heure sera-t-il dans 1 heure \\?")
                .matchEntire(prompt)
        if (clock != null) {
            val hour = clock.groupValues[1].toInt()
            if (hour !in 1..12) return null
            // Wraps on a 12-hour dial: 12 gives 1 and 3 gives 4.
            val nextHour = (hour % 12) + 1
            return if (hasExpectedAnswer(question, nextHour)) HintVisual(HintVisualKind.CLOCK, clockHour = hour) else null
        }
        val apple = Regex("имаш (\\d{1,2}) ябълки и получаваш още (\\d{1,2})\\. колко са общо\\?")
            .matchEntire(prompt)
            ?: Regex("tu as (\\d{1,2}) pommes et tu en reçois (\\d{1,2}) de plus\\. combien as-tu de pommes en tout \\?")
                .matchEntire(prompt)
        if (apple != null) {
            val first = apple.groupValues[1].toInt()
            val second = apple.groupValues[2].toInt()
            val total = first + second
            // Sums above 20 give no picture, even when the answer would match.
            return if (total <= 20 && hasExpectedAnswer(question, total)) {
                HintVisual(HintVisualKind.APPLES, leftCount = first, rightCount = second)
            } else {
                null
            }
        }
        // The operator may be an ASCII hyphen or the Unicode minus sign, with optional spaces
        // around it.
        val expression = Regex("колко е (\\d{1,2})\\s*([+\u2212-])\\s*(\\d{1,2})\\?")
            .matchEntire(prompt)
            ?: Regex("combien font (\\d{1,2})\\s*([+\u2212-])\\s*(\\d{1,2}) \\?").matchEntire(prompt)
            ?: return null
        val left = expression.groupValues[1].toInt()
        val right = expression.groupValues[3].toInt()
        if (left !in 0..20 || right !in 0..20) return null
        if (expression.groupValues[2] == "+") {
            val total = left + right
            if (total <= 20 && hasExpectedAnswer(question, total)) {
                return HintVisual(HintVisualKind.APPLES, leftCount = left, rightCount = right)
            }
        }
        // Subtraction shows carrots with some crossed out. Example: 7 − 3 yields left 7 and
        // crossed 3 when 4 is accepted. A plus that falls through from above still returns null
        // here.
        if (expression.groupValues[2] != "+" && right <= left && hasExpectedAnswer(question, left - right)) {
            return HintVisual(HintVisualKind.CARROTS, leftCount = left, crossedOutCount = right)
        }
        return null
    }

    /**
     * Checks the value's decimal text against each accepted answer through AnswerMatcher.
     */
    private fun hasExpectedAnswer(question: Question, value: Int): Boolean =
        question.acceptedAnswers.any { AnswerMatcher.matches(it, value.toString()) }
}
