/*
 * Checks a typed answer against the expected one: as exact fractions when both parse as numbers,
 * otherwise as trimmed text.
 */
package bg.childcare.core

object AnswerMatcher {
    private data class Rational(val numerator: java.math.BigInteger, val denominator: java.math.BigInteger)

    /**
     * Accepts a decimal or a single a/b fraction, with comma read as a decimal point; input over
     * 80 characters, a zero denominator or a bad format gives null.
     */
    private fun rational(raw: String): Rational? = runCatching {
        require(raw.length <= 80)
        val parts = raw.trim().replace(',', '.').split('/')
        require(parts.size in 1..2)
        val numerator = decimal(parts[0])
        if (parts.size == 1) numerator
        else {
            val denominator = decimal(parts[1])
            require(denominator.numerator != java.math.BigInteger.ZERO)
            // Divides the two parts as fractions, e.g. 1.5/0.3 gives 15·10 over 10·3, i.e. 150/30,
            // left unreduced.
            Rational(numerator.numerator * denominator.denominator, numerator.denominator * denominator.numerator)
        }
    }.getOrNull()

    private fun decimal(value: String): Rational {
        val trimmed = value.trim()
        require(Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)").matches(trimmed))
        val decimal = trimmed.toBigDecimal()
        // The denominator is ten to the scale, e.g. 2.50 becomes 250/100.
        return Rational(decimal.unscaledValue(), java.math.BigInteger.TEN.pow(decimal.scale().coerceAtLeast(0)))
    }

    fun matches(input: String, expected: String): Boolean {
        // A non-numeric input falls back to text equality; a numeric input against non-numeric
        // expected text never matches.
        val actual = rational(input) ?: return input.trim() == expected.trim()
        val target = rational(expected) ?: return false
        // Cross-multiplies so unreduced forms agree, e.g. 1/2 against 0.5: 1·10 equals 5·2.
        return actual.numerator * target.denominator == target.numerator * actual.denominator
    }
}
