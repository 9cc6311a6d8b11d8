/*
 * The id feeds basePlanId; for example, MONTHLY gives "monthly-autorenew".
 */
package bg.childcare.billing

internal enum class SubscriptionPeriod(val id: String) { MONTHLY("monthly"), ANNUAL("annual") }
