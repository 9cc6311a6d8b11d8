/*
 * One queried purchase: its product ids and state, read by checkout readiness.
 */
package bg.childcare.billing

internal data class CurrentSubscription(
    val products: List<String>,
    val state: PurchaseState,
)
