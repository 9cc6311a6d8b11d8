/*
 * Describes a subscription offer for the parent to review in French. matchesReviewed confirms that
 * a freshly loaded quote equals the reviewed one. reviewText renders each phase with its renewal
 * terms, separated by blank lines, and ends with a note that Google Play handles payment.
 */
package bg.childcare.billing

import com.android.billingclient.api.ProductDetails

/** A subscription offer and its price phases, with the text shown for review. */
internal data class SubscriptionQuote(
    val productId: String,
    val basePlanId: String,
    val offerToken: String,
    val phases: List<SubscriptionPricePhase>,
) {
    /**
     * Data class equality compares all four fields, so any change in offer token or price phase
     * fails the match; a quote with no phases never matches.
     */
    fun matchesReviewed(current: SubscriptionQuote): Boolean = current == this && phases.isNotEmpty()

    fun reviewText(): String = phases.joinToString("\n\n") { phase ->
        val duration = periodLabel(phase.billingPeriod)
        // Infinite recurrence renews indefinitely, finite runs billingCycleCount payments, and no
        // recurrence never renews; other values get a neutral notice.
        when (phase.recurrenceMode) {
            ProductDetails.RecurrenceMode.INFINITE_RECURRING -> "${phase.formattedPrice} pour $duration. Renouvellement automatique pour la même durée jusqu’à résiliation dans Google Play."
            ProductDetails.RecurrenceMode.FINITE_RECURRING -> "${phase.formattedPrice} pour $duration × ${phase.billingCycleCount} ${if (phase.billingCycleCount == 1) "paiement" else "paiements"}, puis la période suivante indiquée."
            ProductDetails.RecurrenceMode.NON_RECURRING -> "${phase.formattedPrice} pour $duration. Sans renouvellement automatique."
            else -> "${phase.formattedPrice} pour $duration. Conditions de renouvellement indisponibles."
        }
    } + "\n\nGoogle Play gère le moyen de paiement et la confirmation finale."

    private fun periodLabel(period: String): String {
        // Only a single-unit ISO 8601 period such as P1M or P12W is relabelled; anything else,
        // like P1Y2M or P0D, is shown as the raw string.
        val match = Regex("P([1-9][0-9]*)([DWMY])").matchEntire(period) ?: return period
        val count = match.groupValues[1]
        val unit = when (match.groupValues[2]) {
            "D" -> if (count == "1") "jour" else "jours"
            "W" -> if (count == "1") "semaine" else "semaines"
            "M" -> "mois"
            else -> if (count == "1") "an" else "ans"
        }
        // Example: P3D gives "3 jours" and P1Y gives "1 an"; months stay "mois" for any count.
        return "$count $unit"
    }
}
