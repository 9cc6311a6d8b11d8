/*
 * Picks the helper shown after an answer, switching wizard and witch to wrong-answer variants.
 */
package bg.childcare.core

object AnswerResultCharacterPolicy {
    fun helperId(correct: Boolean, selectedHelperId: String): String = when {
        !correct && selectedHelperId == "wizard" -> "wizard_wrong"
        !correct && selectedHelperId == "witch" -> "witch_wrong"
        selectedHelperId == "dragon" -> "wizard"
        else -> selectedHelperId
    }
}
