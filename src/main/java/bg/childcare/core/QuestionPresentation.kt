/*
 * Formats question output for the learner: a stable per-session choice order, a French answer
 * sentence, a term label and a fallback explanation.
 */
package bg.childcare.core

import java.security.MessageDigest

object QuestionPresentation {
    fun choiceOptions(options: List<String>, questionId: String, sessionId: String): List<String> =
        options.indices.sortedBy { index ->
            val input = "$sessionId\u0000$questionId\u0000$index".toByteArray()
            MessageDigest.getInstance("SHA-256").digest(input).joinToString("") { "%02x".format(it) }
        }.map(options::get)

    fun expectedAnswerSentence(answer: String): String {
        val trimmedAnswer = answer.trim()
        val punctuated = setOf('.', '?', '!', '…')
        // Closing quotes and brackets are skipped, so «Oui!» ends in '!' and gets no extra period.
        val final = trimmedAnswer.trimEnd('"', '\'', '»', '”', '’', ')', ']').lastOrNull()
        return if (final in punctuated) "La bonne réponse est $trimmedAnswer" else "La bonne réponse est $trimmedAnswer."
    }

    fun termLabel(term: Int): String = if (term == 2) "2e semestre" else "1er semestre"

    fun wrongAnswerExplanation(explanation: String?): String =
        explanation?.trim()?.takeIf(String::isNotEmpty) ?: "Tout le monde se trompe. Réessaie tranquillement."
}
