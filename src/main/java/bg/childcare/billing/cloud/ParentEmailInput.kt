/*
 * Validates a parent email address and returns it with only the domain lowercased. Every rejection
 * throws INVALID_EMAIL_ADDRESS.
 */
package bg.childcare.billing.cloud

object ParentEmailInput {
    fun normalize(input: String): String {
        // This check runs before trimming, so a tab or newline fails even at the ends.
        if (input.any { it < ' ' || it > '~' }) throw CloudFailure("INVALID_EMAIL_ADDRESS")
        val trimmed = input.trim()
        if (trimmed.length > 254 || trimmed.count { it == '@' } != 1) throw CloudFailure("INVALID_EMAIL_ADDRESS")
        val local = trimmed.substringBefore('@')
        val domain = trimmed.substringAfter('@')
        if (local.isEmpty() || local.length > 64 || local.startsWith('.') || local.endsWith('.') || local.contains("..") ||
            !Regex("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+").matches(local) ||
            domain.split('.').size < 2 ||
            !domain.split('.').all { Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?").matches(it) }
        ) throw CloudFailure("INVALID_EMAIL_ADDRESS")
        // The local part keeps its case.
        return local + "@" + domain.lowercase()
    }
}
