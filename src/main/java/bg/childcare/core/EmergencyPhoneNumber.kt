/*
 * Accepts 3–25 characters of digits, spaces, parentheses and hyphens, optionally led by a plus,
 * with at least three digits.
 */
package bg.childcare.core

object EmergencyPhoneNumber {
    fun isValid(value: String): Boolean =
        value.matches(Regex("\\+?[0-9 ()-]{3,25}")) && value.length <= 25 &&
            value.count { it in '0'..'9' } >= 3
}
