/*
 * Fixes the two product ids and French display prices for each subscription period, and checks
 * that purchases name one of these two products.
 */
package bg.childcare.billing

internal object SubscriptionContract {
    const val MONTHLY_PRODUCT_ID = "childcare_monthly_299_eur"
    const val ANNUAL_PRODUCT_ID = "childcare_annual_2999_eur"
    const val MONTHLY_DISPLAY_PRICE = "2,99 € / mois"
    const val ANNUAL_DISPLAY_PRICE = "29,99 € / an"
    const val BILLING_PROVIDER = "Google Play Billing"

    fun productId(period: SubscriptionPeriod): String = when (period) {
        SubscriptionPeriod.MONTHLY -> MONTHLY_PRODUCT_ID
        SubscriptionPeriod.ANNUAL -> ANNUAL_PRODUCT_ID
    }

    fun displayPrice(period: SubscriptionPeriod): String = when (period) {
        SubscriptionPeriod.MONTHLY -> MONTHLY_DISPLAY_PRICE
        SubscriptionPeriod.ANNUAL -> ANNUAL_DISPLAY_PRICE
    }

    /**
     * Example: ANNUAL with autoRenew false gives "annual-prepaid".
     */
    fun basePlanId(period: SubscriptionPeriod, autoRenew: Boolean): String =
        "${period.id}-${if (autoRenew) "autorenew" else "prepaid"}"

    /**
     * True when at least one id matches either product; other ids in the collection are ignored,
     * and an empty collection gives false.
     */
    fun isExpectedProduct(productIds: Collection<String>): Boolean =
        productIds.any { it == MONTHLY_PRODUCT_ID || it == ANNUAL_PRODUCT_ID }

    /**
     * The requested id must itself be one of the two products and also appear among the purchase's
     * ids; a null request gives false.
     */
    fun matchesRequestedProduct(productIds: Collection<String>, requestedProductId: String?): Boolean =
        requestedProductId != null && isExpectedProduct(listOf(requestedProductId)) &&
            productIds.contains(requestedProductId)

    fun canGrantEntitlement(verifiedByBackend: Boolean, purchaseState: PurchaseState): Boolean =
        verifiedByBackend && purchaseState == PurchaseState.PURCHASED
}
