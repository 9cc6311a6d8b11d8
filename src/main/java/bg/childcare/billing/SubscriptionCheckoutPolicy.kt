package bg.childcare.billing

internal object SubscriptionCheckoutPolicy {
    /** Billing query failure must never be shown as though no subscription exists. */
    fun readiness(querySucceeded: Boolean, purchases: List<CurrentSubscription>): CheckoutReadiness = when {
        !querySucceeded -> CheckoutReadiness.UNAVAILABLE
        // Any purchase holding a contract product counts, whatever its state, pending included.
        purchases.any { SubscriptionContract.isExpectedProduct(it.products) } -> CheckoutReadiness.EXISTING_SUBSCRIPTION
        else -> CheckoutReadiness.CLEAR
    }
}
