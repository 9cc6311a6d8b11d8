/*
 * Outcome of the pre-checkout billing query: clear, already subscribed, or unavailable.
 */
package bg.childcare.billing

internal enum class CheckoutReadiness {
    CLEAR,
    EXISTING_SUBSCRIPTION,
    UNAVAILABLE,
}
