/*
 * Rewrites a task prompt into text to be read aloud in Bulgarian. Two sentence-choice prompts are
 * replaced wholesale, arithmetic signs become words, standalone numbers become number words, and
 * whitespace is normalised, in that order, with numberToWords recursing over the lookup lists.
 */
package bg.childcare.core

object BulgarianSpeechFormatter {
    /**
     * Matches runs of 1 to 4 digits that touch no letter or digit, so "12кг" and five-digit runs
     * stay as digits.
     */
    private val standaloneNumber = Regex("""(?<![\p{L}\d])\d{1,4}(?![\p{L}\d])""")

    fun format(prompt: String): String {
        if (prompt.startsWith("Кое изречение е написано правилно:")) {
            return "Кое изречение е написано правилно? Погледни главната буква и точката."
        }
        // Three „ marks mean three quoted options, which the spoken text calls "трите".
        if (prompt.startsWith("Кое е изречение:") && prompt.count { it == '„' } == 3) {
            return "Кое от трите е изречение? Погледни главната буква и точката."
        }
        // Minus signs are handled before numbers, so "5-3" becomes "пет минус три" and "-4"
        // becomes "минус четири". The extra spaces are collapsed later.
        var spoken = prompt
            .replace("−", " минус ")
            .replace(Regex("""(?<=\d)\s*-\s*(?=\d)"""), " минус ")
            .replace(Regex("""(?<![\p{L}\d])-(?=\d)"""), "минус ")
            .replace(" + ", " плюс ")
            .replace(Regex("""\s+[x×]\s+""", RegexOption.IGNORE_CASE), " по ")
            .replace(" : ", " делено на ")
            .replace(" ÷ ", " делено на ")
        spoken = standaloneNumber.replace(spoken) { numberToWords(it.value.toInt()) }
        // This must follow the number conversion because it corrects those words, turning "едно
        // час" into "един час" and "две часа" into "два часа".
        spoken = spoken.replace(Regex("""\bедно(?=\s+час\b)"""), "един")
            .replace(Regex("""\bдве(?=\s+часа\b)"""), "два")
        spoken = spoken.replace(Regex("\\s+"), " ").trim()
        return if (spoken.startsWith("Как е учтиво да кажеш, когато") && spoken.endsWith(".")) {
            "${spoken.dropLast(1)}?"
        } else spoken
    }

    private val underTwenty = listOf(
        "нула", "едно", "две", "три", "четири", "пет", "шест", "седем", "осем",
        "девет", "десет", "единадесет", "дванадесет", "тринадесет", "четиринадесет",
        "петнадесет", "шестнадесет", "седемнадесет", "осемнадесет", "деветнадесет"
    )
    private val tens = listOf("", "", "двадесет", "тридесет", "четиридесет",
        "петдесет", "шестдесет", "седемдесет", "осемдесет", "деветдесет")
    private val hundreds = listOf("", "сто", "двеста", "триста", "четиристотин",
        "петстотин", "шестстотин", "седемстотин", "осемстотин", "деветстотин")
    private val thousands = listOf("", "хиляда", "две хиляди", "три хиляди",
        "четири хиляди", "пет хиляди", "шест хиляди", "седем хиляди",
        "осем хиляди", "девет хиляди")

    /**
     * For 245 this gives "двеста" plus " и " plus the words for 45, "четиридесет и пет", and 1005
     * gives "хиляда пет". Leading zeros disappear through toInt, so "007" is read as "седем".
     */
    private fun numberToWords(number: Int): String = when {
        number < 20 -> underTwenty[number]
        number < 100 ->
            tens[number / 10] + if (number % 10 == 0) "" else " и ${underTwenty[number % 10]}"
        number < 1_000 ->
            hundreds[number / 100] + if (number % 100 == 0) "" else " и ${numberToWords(number % 100)}"
        number < 10_000 ->
            thousands[number / 1_000] + if (number % 1_000 == 0) "" else " ${numberToWords(number % 1_000)}"
        else -> number.toString()
    }
}
