/*
 * Runs a Google Play Billing subscription checkout or restore for one account at a time, reports
 * progress as Event values and hands accepted purchases to a caller callback as PurchaseProof.
 * Each request stores its account, product, plan and listeners in shared fields and raises
 * requestGeneration, and every asynchronous callback checks that generation before acting.
 * Checkout connects, checks owned subscriptions, fetches the product, builds a quote for the
 * caller to review, then queries again and launches only if the fresh quote matches the reviewed
 * one. Play reports the outcome through onPurchasesUpdated, and cancelPending or close clears all
 * request state.
 */
package bg.childcare.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class GooglePlaySubscriptionGateway(context: Context) : PurchasesUpdatedListener, AutoCloseable {
    /**
     * Built from the application context, so the client does not hold on to an Activity.
     * Registering this object as the listener routes checkout results to onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
        .enableAutoServiceReconnection()
        .build()

    /**
     * Set just before launchBillingFlow and cleared by onPurchasesUpdated, by a failed launch or
     * by cancelPending. While it is true, launchSubscription and restorePurchases answer
     * CHECKOUT_IN_PROGRESS.
     */
    private var checkoutInFlight = false
    private var purchaseListener: ((PurchaseProof) -> Unit)? = null
    /**
     * Compared by currentRequest, so switching to another account makes callbacks of the earlier
     * checkout do nothing.
     */
    private var requestedAccountId: String? = null
    /**
     * Null during a restore; onPurchasesUpdated passes it to matchesRequestedProduct to filter
     * Play's purchases.
     */
    private var requestedProductId: String? = null
    private var requestedBasePlanId: String? = null
    private var eventListener: ((Event) -> Unit)? = null
    // Bumped on every new request so that late callbacks of older requests are ignored.
    private var requestGeneration: Long = 0

    /**
     * authorizeLaunch defaults to false, which makes every currentRequest check fail, so a caller
     * must supply it for checkout to proceed. The default reviewQuote never calls its
     * continuation, so without a real one the flow stops once the quote is built.
     */
    internal fun launchSubscription(
        activity: Activity,
        period: SubscriptionPeriod,
        autoRenew: Boolean,
        accountId: String,
        onPurchased: (PurchaseProof) -> Unit,
        listener: (Event) -> Unit,
        authorizeLaunch: () -> Boolean = { false },
        beforeLaunch: () -> Unit = {},
        reviewQuote: (SubscriptionQuote, () -> Unit) -> Unit = { _, _ -> },
    ) {
        if (!CloudPurchasePolicy.canCheckout(accountId)) {
            listener(Event.UNAVAILABLE)
            return
        }
        if (checkoutInFlight) {
            listener(Event.CHECKOUT_IN_PROGRESS)
            return
        }
        // If requestGeneration is 4, this request takes 5, and any callback captured with 4 then
        // fails its generation check.
        val generation = requestGeneration + 1
        requestGeneration = generation
        eventListener = listener
        requestedAccountId = accountId
        requestedBasePlanId = SubscriptionContract.basePlanId(period, autoRenew)
        purchaseListener = onPurchased
        requestedProductId = SubscriptionContract.productId(period)
        // Also requires the activity to be alive and authorizeLaunch to still agree, so a late
        // connection result after the screen closes is ignored.
        fun currentRequest(): Boolean =
            generation == requestGeneration &&
                requestedAccountId == accountId &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                authorizeLaunch()
        if (client.isReady) queryAndLaunch(activity, period, autoRenew, generation, accountId, authorizeLaunch, beforeLaunch, reviewQuote)
        else client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (!currentRequest()) return
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryAndLaunch(activity, period, autoRenew, generation, accountId, authorizeLaunch, beforeLaunch, reviewQuote)
                } else emit(Event.UNAVAILABLE)
            }

            // Disconnects are not reported here; the builder enabled automatic service
            // reconnection.
            override fun onBillingServiceDisconnected() = Unit
        })
    }

    /**
     * Runs twice per checkout: first with reviewed null to produce a quote for the caller, then
     * from the review continuation with that quote, when every query is repeated and the billing
     * flow launches only if the new quote still matches.
     */
    private fun queryAndLaunch(
        activity: Activity,
        period: SubscriptionPeriod,
        autoRenew: Boolean,
        generation: Long,
        account: String,
        authorizeLaunch: () -> Boolean,
        beforeLaunch: () -> Unit,
        reviewQuote: (SubscriptionQuote, () -> Unit) -> Unit,
        reviewed: SubscriptionQuote? = null,
    ) {
        fun currentRequest(): Boolean =
            generation == requestGeneration &&
                requestedAccountId == account &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                authorizeLaunch()
        if (!currentRequest()) return
        // Suspended subscriptions are included so the readiness policy sees them among the owned
        // ones.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).includeSuspendedSubscriptions(true).build()) { result, purchases ->
            if (!currentRequest()) return@queryPurchasesAsync
            // Any Play state other than PURCHASED or PENDING becomes UNKNOWN.
            val current = purchases.map { purchase -> CurrentSubscription(purchase.products, if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) PurchaseState.PURCHASED else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) PurchaseState.PENDING else PurchaseState.UNKNOWN) }
            when (SubscriptionCheckoutPolicy.readiness(result.responseCode == BillingClient.BillingResponseCode.OK, current)) {
                CheckoutReadiness.UNAVAILABLE -> return@queryPurchasesAsync emit(Event.UNAVAILABLE)
                CheckoutReadiness.EXISTING_SUBSCRIPTION -> return@queryPurchasesAsync emit(Event.EXISTING_SUBSCRIPTION)
                CheckoutReadiness.CLEAR -> Unit
            }
            val productQuery = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(SubscriptionContract.productId(period))
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(productQuery)).build()) { offerResult, queryResult ->
                if (!currentRequest()) return@queryProductDetailsAsync
                // singleOrNull yields null when there are zero or several matches. The offer must
                // be the bare base plan, with no offer id and no installment plan; anything else
                // ends in UNAVAILABLE.
                val product = queryResult.productDetailsList.singleOrNull { it.productId == SubscriptionContract.productId(period) }
                val offer = product?.subscriptionOfferDetails
                    ?.singleOrNull { it.basePlanId == SubscriptionContract.basePlanId(period, autoRenew) && it.offerId == null && it.installmentPlanDetails == null }
                val quote = if (product == null || offer == null) null else quote(product, offer, period, autoRenew)
                if (offerResult.responseCode != BillingClient.BillingResponseCode.OK || product == null || offer == null || quote == null) {
                    emit(Event.UNAVAILABLE)
                    return@queryProductDetailsAsync
                }
                // checkoutInFlight is rechecked on the UI thread because another launch may have
                // started while the queries were running.
                activity.runOnUiThread {
                    if (!currentRequest() || checkoutInFlight) return@runOnUiThread
                    // On the second pass, a quote that no longer matches the reviewed one emits
                    // QUOTE_CHANGED and is sent back for review instead of launching.
                    val approved = reviewed != null && reviewed.matchesReviewed(quote)
                    if (!approved) {
                        if (reviewed != null) emit(Event.QUOTE_CHANGED)
                        // Makes the continuation one-shot: calling it twice starts the second pass
                        // only once.
                        var reviewedOnce = false
                        reviewQuote(quote) {
                            if (!reviewedOnce && currentRequest() && !checkoutInFlight) {
                                reviewedOnce = true
                                queryAndLaunch(activity, period, autoRenew, generation, account, authorizeLaunch, beforeLaunch, reviewQuote, quote)
                            }
                        }
                        return@runOnUiThread
                    }
                    val params = BillingFlowParams.newBuilder().setObfuscatedAccountId(account).setProductDetailsParamsList(listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offer.offerToken).build())).build()
                    // The request is checked again after beforeLaunch, so that callback can still
                    // stop the launch, for example by calling cancelPending.
                    beforeLaunch()
                    if (!currentRequest()) return@runOnUiThread
                    checkoutInFlight = true
                    if (client.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK) emit(Event.CHECKOUT_LAUNCHED)
                    else { checkoutInFlight = false; emit(Event.UNAVAILABLE) }
                }
            }
        }
    }

    /**
     * Returns null unless every phase has a non-blank price and currency, non-negative micros, a
     * period such as P1M or P7D whose count is at least 1, a known recurrence mode, and at least
     * one cycle when finite. Only the last phase must fit the choice: monthly auto-renew needs
     * INFINITE_RECURRING with P1M, while yearly without renewal needs NON_RECURRING with P1Y.
     * Earlier phases, such as an introductory price, may differ.
     */
    private fun quote(product: ProductDetails, offer: ProductDetails.SubscriptionOfferDetails, period: SubscriptionPeriod, autoRenew: Boolean): SubscriptionQuote? {
        val phases = offer.pricingPhases.pricingPhaseList.map { phase ->
            SubscriptionPricePhase(phase.formattedPrice, phase.priceCurrencyCode, phase.priceAmountMicros, phase.billingPeriod, phase.recurrenceMode, phase.billingCycleCount)
        }
        if (phases.isEmpty() || phases.any { it.formattedPrice.isBlank() || it.currencyCode.isBlank() || it.priceAmountMicros < 0 || !it.billingPeriod.matches(Regex("P[1-9][0-9]*[DWMY]")) || it.recurrenceMode !in setOf(ProductDetails.RecurrenceMode.INFINITE_RECURRING, ProductDetails.RecurrenceMode.FINITE_RECURRING, ProductDetails.RecurrenceMode.NON_RECURRING) || (it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING && it.billingCycleCount < 1) }) return null
        val last = phases.last()
        val expectedChargeMode = if (autoRenew) ProductDetails.RecurrenceMode.INFINITE_RECURRING else ProductDetails.RecurrenceMode.NON_RECURRING
        if (last.recurrenceMode != expectedChargeMode || last.billingPeriod != if (period == SubscriptionPeriod.MONTHLY) "P1M" else "P1Y") return null
        return SubscriptionQuote(product.productId, offer.basePlanId, offer.offerToken, phases)
    }

    /**
     * The branches are tried in order: cancel, error, any pending purchase, then the first
     * purchase sendPurchased accepts. Because any stops at the first true result, one update sends
     * at most one proof.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        checkoutInFlight = false
        val purchases = (purchases ?: emptyList()).filter { purchase ->
            SubscriptionContract.matchesRequestedProduct(purchase.products, requestedProductId)
        }
        when {
            result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> emit(Event.CANCELLED)
            result.responseCode != BillingClient.BillingResponseCode.OK -> emit(Event.UNAVAILABLE)
            purchases.any { it.purchaseState == Purchase.PurchaseState.PENDING } -> emit(Event.PURCHASE_PENDING)
            purchases.any { sendPurchased(it, requestedBasePlanId) } -> emit(Event.PURCHASE_NEEDS_BACKEND_VERIFICATION)
            else -> emit(Event.UNAVAILABLE)
        }
    }

    /**
     * Only PURCHASED counts; a pending purchase becomes UNKNOWN here. The proof carries the
     * requested account id rather than the one Play reports, and plan is null during a restore.
     */
    private fun sendPurchased(purchase: Purchase, plan: String?): Boolean {
        val purchaseState = if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) PurchaseState.PURCHASED else PurchaseState.UNKNOWN
        if (!CloudPurchasePolicy.canVerify(purchaseState, purchase.products, requestedAccountId, purchase.accountIdentifiers?.obfuscatedAccountId)) return false
        purchaseListener?.invoke(PurchaseProof(purchase.purchaseToken, purchase.products.single(), plan, requireNotNull(requestedAccountId)))
        return true
    }

    /**
     * No product filter applies here. Every purchase sendPurchased accepts is sent, so one restore
     * can deliver several proofs. The event is then verification if any proof was sent, otherwise
     * pending if any purchase is pending, otherwise UNAVAILABLE.
     */
    fun restorePurchases(accountId: String, onPurchased: (PurchaseProof) -> Unit, listener: (Event) -> Unit) {
        if (checkoutInFlight) { listener(Event.CHECKOUT_IN_PROGRESS); return }
        if (!CloudPurchasePolicy.canCheckout(accountId)) { listener(Event.UNAVAILABLE); return }
        val generation = requestGeneration + 1
        requestGeneration = generation
        requestedAccountId = accountId
        requestedProductId = null
        requestedBasePlanId = null
        purchaseListener = onPurchased
        eventListener = listener
        fun query() = client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).includeSuspendedSubscriptions(true).build()) { result, purchases ->
            if (generation != requestGeneration || requestedAccountId != accountId) return@queryPurchasesAsync
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync emit(Event.UNAVAILABLE)
            val sent = purchases.count { sendPurchased(it, null) }
            emit(if (sent > 0) Event.PURCHASE_NEEDS_BACKEND_VERIFICATION else if (purchases.any { it.purchaseState == Purchase.PurchaseState.PENDING }) Event.PURCHASE_PENDING else Event.UNAVAILABLE)
        }
        if (client.isReady) query() else client.startConnection(object : BillingClientStateListener {
            // The query runs only if setup succeeded and no newer request has started; otherwise
            // UNAVAILABLE goes to whatever listener is current.
            override fun onBillingSetupFinished(result: BillingResult) { if (result.responseCode == BillingClient.BillingResponseCode.OK && generation == requestGeneration) query() else emit(Event.UNAVAILABLE) }
            override fun onBillingServiceDisconnected() = Unit
        })
    }

    /**
     * The event goes to the listener stored at the moment of sending, and after cancelPending
     * there is none, so the event is dropped.
     */
    private fun emit(event: Event) { eventListener?.invoke(event) }
    /**
     * Raising the generation makes every outstanding callback of earlier requests return early.
     */
    fun cancelPending() {
        requestGeneration += 1
        checkoutInFlight = false
        purchaseListener = null
        eventListener = null
        requestedAccountId = null
        requestedProductId = null
        requestedBasePlanId = null
    }
    /**
     * Clears the request state first, so callbacks that arrive during shutdown do nothing, then
     * ends the billing connection.
     */
    override fun close() { cancelPending(); client.endConnection() }

    enum class Event {
        CHECKOUT_LAUNCHED,
        PURCHASE_PENDING,
        PURCHASE_NEEDS_BACKEND_VERIFICATION,
        CANCELLED,
        UNAVAILABLE,
        EXISTING_SUBSCRIPTION,
        CHECKOUT_IN_PROGRESS,
        QUOTE_CHANGED,
    }

    /**
     * basePlanId is null for restored purchases, and accountId is the account that made the
     * request.
     */
    class PurchaseProof(val token: String, val productId: String, val basePlanId: String?, val accountId: String)
}
