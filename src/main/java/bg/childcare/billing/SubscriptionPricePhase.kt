/*
 * One offer price phase; reviewText reads its period, recurrence mode and cycle count.
 */
package bg.childcare.billing

internal data class SubscriptionPricePhase(
    val formattedPrice: String,
    val currencyCode: String,
    val priceAmountMicros: Long,
    val billingPeriod: String,
    val recurrenceMode: Int,
    val billingCycleCount: Int,
)
