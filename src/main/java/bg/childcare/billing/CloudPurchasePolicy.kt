package bg.childcare.billing

/**
 * A null account fails every check here, because canCheckout rejects null.
 */
internal object CloudPurchasePolicy {
    /** Opening checkout requires an account id of 64 lowercase hex characters. */
    fun canCheckout(account: String?): Boolean = account?.matches(Regex("[0-9a-f]{64}")) == true

    /**
     * Verification needs exactly one purchased contract product, bought under the current valid
     * account.
     */
    fun canVerify(
        state: PurchaseState,
        products: List<String>,
        account: String?,
        purchaseAccount: String?,
    ): Boolean = state == PurchaseState.PURCHASED && products.size == 1 &&
        SubscriptionContract.isExpectedProduct(products) && canCheckout(account) &&
        account == purchaseAccount

    /** A billing callback must belong to the current valid account. */
    fun isCurrentCallback(currentAccount: String?, callbackAccount: String?): Boolean =
        canCheckout(currentAccount) && currentAccount == callbackAccount

    /** Parent enforcement must not activate after a configured cloud fails to provide entitlement. */
    fun mayRestrict(configured: Boolean, entitled: Boolean, allowUnconfiguredLocalTests: Boolean = false): Boolean =
        configured && entitled || !configured && allowUnconfiguredLocalTests
}
