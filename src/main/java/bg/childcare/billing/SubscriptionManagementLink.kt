/*
 * Store page for managing all subscriptions, with no product parameter.
 */
package bg.childcare.billing

internal object SubscriptionManagementLink {
    fun forAllPlans(): String =
        "https://play.google.com/store/account/subscriptions"
}
