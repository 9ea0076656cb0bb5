/*
 * Connects to Google Play Billing, loads product details, starts purchases and turns purchase
 * results into local unlocks, credit grants and UI events. startConnection must run first, because
 * every other call goes through the stored billingClient and quietly does nothing, or reports an
 * error, while it is null or not ready. Purchases come back through onPurchasesUpdated, which
 * launches processPurchase for each one on the shared Main scope. processPurchase acknowledges
 * premium products and consumes credit packs only after their credits are saved. Results reach
 * observers through productDetailsFlow, purchaseEvents and purchaseUpdates.
 */
package app.billing

import com.android.billingclient.api.ProductDetailsParamsBuilder

import com.android.billingclient.api.QueryPurchasesTimeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import com.android.billingclient.api.QueryPurchasesTask
import com.android.billingclient.api.UserChoiceBillingClient
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientBuilder
import com.android.billingclient.api.ProductDetailsParams
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.SubscriptionUpdateParams

import credits.CreditsRepository
import credits.CreditsSaveRequest
import credits.CreditsSaveResult

import callback.PurchaseQueryCallback

import callback.ResultCallback

import listener.BillingConnectionListener

import lifetime.LifetimeManager

import unlock.UnlockManager

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import com.google.android.gms.internal.play_billing.zzbl
import com.google.android.gms.internal.play_billing.zzca
import com.google.android.gms.internal.play_billing.zzjs

class BillingManager(
    private val context: Context,
    private val unlockManager: UnlockManager,
    private val lifetimeManager: LifetimeManager,
    private val creditsRepository: CreditsRepository
) : PurchasesUpdatedListener {
    /**
     * SupervisorJob keeps one failing launched coroutine, such as a single processPurchase, from
     * cancelling its siblings or the scope. Dispatchers.Main runs every launched block on the main
     * thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main
    )

    /**
     * Replaced as a whole by loadProductDetails and read by launchPurchaseFlow and getOfferToken,
     * so both return "not available" results until a successful load.
     */
    private val _productDetailsState = MutableStateFlow<Map<String, ProductDetails>>(emptyMap())
    val productDetailsFlow: StateFlow<Map<String, ProductDetails>> = _productDetailsState

    /**
     * A StateFlow keeps only its latest value, so a collector sees the current billing state
     * rather than every transition.
     */
    private val _purchaseEvents = MutableStateFlow<BillingEvent>(BillingEvent.Loading)
    val purchaseEvents: StateFlow<BillingEvent> = _purchaseEvents

    /**
     * The extra buffer lets tryEmit in emitPurchaseUpdate succeed without suspending while up to
     * five updates wait for slow collectors. With no collectors at all, emitted updates are
     * dropped.
     */
    private val _purchaseUpdates: MutableSharedFlow<PurchaseUpdate> = MutableSharedFlow(extraBufferCapacity = 5)
    val purchaseUpdates: MutableSharedFlow<PurchaseUpdate> = _purchaseUpdates

    private var billingClient: BillingClient? = null
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null

    /**
     * Ends any previous client before building a new one, so retryConnection can call this
     * repeatedly without leaving old connections open.
     */
    fun startConnection() {
        billingClient?.endConnection()

        val builder = BillingClientBuilder(context)
        builder.listener = this
        builder.pendingPurchasesParams = PendingPurchasesParams(10)
        if (builder.listener == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        if (builder.pendingPurchasesParams == null) {
            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
        }

        val pendingPurchasesParams = builder.pendingPurchasesParams as PendingPurchasesParams
        val listener = builder.listener
        val client: BillingClient = if (listener != null) {
            // The builder's user-choice flag picks the client subclass. The constructor arguments
            // are the same apart from the listener.
            if (builder.userChoiceBillingEnabled()) {
                UserChoiceBillingClient(pendingPurchasesParams, context, listener, builder)
            } else {
                BillingClient(pendingPurchasesParams, context, listener, builder)
            }
        } else {
            if (builder.userChoiceBillingEnabled()) {
                UserChoiceBillingClient(pendingPurchasesParams, context, builder)
            } else {
                BillingClient(pendingPurchasesParams, context, builder)
            }
        }

        // Stored before connecting, so the connection listener's callbacks and any retry act on
        // this client and not an older one.
        billingClient = client
        client.startConnection(BillingConnectionListener(this))
    }

    /**
     * Reports false at once when there is no ready client. Otherwise the result arrives later
     * through PurchaseQueryCallback, either from the query task or from the timeout task after 30
     * seconds.
     */
    fun queryPurchases(callback: (ResultCallback)?) {
        val bc = billingClient
        if (bc != null && bc.isReady()) {
            val innerCallback = PurchaseQueryCallback(5, this, callback)

            val endTimeInMillis = 30000L // 30 seconds
            val runner = QueryPurchasesTask(bc, innerCallback)

            val timeoutTask = BillingClient.runWithTimeout(
                runner, endTimeInMillis, QueryPurchasesTimeout(4, bc, innerCallback), bc.handler, bc.executor
            )

            // A null task means the work could not be scheduled, so a disconnected result is
            // logged and passed straight to the callback, which still gets exactly one answer.
            if (timeoutTask == null) {
                val resultToReturn = bc.disconnectedResult()
                bc.logFailure(9, resultToReturn, zzjs.MISSING_RESULT_FROM_EXECUTE_ASYNC)
                innerCallback.onQueryPurchasesResponse(resultToReturn, zzca.zzk())
            }
        } else {
            callback?.invoke(false)
        }
    }

    /**
     * Only purchase states 1 and 2 are handled; any other state is ignored without an event.
     */
    suspend fun processPurchase(purchase: Purchase) {
        val json = purchase.json
        val purchaseState = purchase.purchaseState

        when (purchaseState) {
            // Play Billing uses state 2 for pending purchases, so nothing is granted until the
            // purchase is updated to state 1.
            2 -> _purchaseEvents.value = BillingEvent.PurchasesUnavailable
            1 -> {
                val productsList = purchase.products
                val relevantProducts = productsList.filter { it in BillingProducts.premiumProductIds }

                if (relevantProducts.isNotEmpty()) {
                    // A missing "acknowledged" field defaults to true, so only an explicit false
                    // triggers acknowledgement.
                    if (!json.optBoolean("acknowledged", true)) {
                        acknowledgePurchase(1, purchase.purchaseToken)
                    }

                    if (productsList.contains("unlock_relica") || productsList.contains("unlock_all") || productsList.contains("unlock_all_sale")) {
                        unlockManager.premiumUnlocked.value = true
                        unlockManager.persist()
                        // This cannot throw, because the check above guarantees a match. The first
                        // matching id in the purchase's own order is reported.
                        val productId = productsList.first { it in listOf("unlock_relica", "unlock_all", "unlock_all_sale") }
                        emitPurchaseUpdate(productId)
                    }

                    if (productsList.contains("unlock_all_packs")) {
                        unlockManager.allPacksUnlocked.value = true
                        unlockManager.persist()
                        // The lifetime grant runs in its own coroutine and is not awaited, so the
                        // update below is emitted before it finishes.
                        scope.launch { lifetimeManager.grant(purchase) }
                        emitPurchaseUpdate("unlock_all_packs")
                    }
                }

                // Purchases with only premium ids stop here and are never consumed, so they stay
                // owned. A purchase holding both a premium id and a credit-pack id goes through
                // both parts.
                if (productsList.isEmpty() || productsList.none { it in BillingProducts.creditPackProductIds }) return
                val productId = productsList.firstOrNull { it in BillingProducts.creditPackProductIds } ?: productsList.first()
                // An id listed as a credit pack that maps to 0 credits skips the save but is still
                // consumed below.
                val isCreditsPack = CreditsRepository.creditsForProduct(productId) > 0
                val saveResult: CreditsSaveResult? = if (isCreditsPack) {
                    creditsRepository.runInTransaction(
                        CreditsSaveRequest(
                            creditsRepository,
                            productId,
                            purchase.purchaseToken,
                            if (TextUtils.isEmpty(json.optString("orderId"))) null else json.optString("orderId"),
                            0
                        )
                    )
                } else null

                // Consumption waits until the credits are recorded. If the transaction returns
                // FAILED, the token stays unconsumed and an error event is raised instead.
                if (!isCreditsPack || saveResult != CreditsSaveResult.FAILED) {
                    val purchaseToken = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                    val consumeParams = ConsumeParams()
                    consumeParams.purchaseToken = purchaseToken
                    // The update is emitted only when consume returns response code 0. Other codes
                    // leave no event.
                    scope.launch { billingClient?.consume(consumeParams) { if (it.responseCode == 0) emitPurchaseUpdate(productId) } }
                } else {
                    _purchaseEvents.value = BillingEvent.PurchaseError("Could not save premium purchase")
                }
            }
        }
    }

    /**
     * The type and token are passed to AcknowledgeCallback, which receives the result. With no
     * client, the call does nothing.
     */
    fun acknowledgePurchase(type: Int, token: String?) {
        val params = AcknowledgePurchaseParams()
        params.purchaseToken = token
        billingClient?.acknowledgePurchase(params, AcknowledgeCallback(type, this, token))
    }

    /**
     * Needs loadProductDetails to have filled the map; an unknown id or a product without an offer
     * ends in a PurchaseError and no flow is launched.
     */
    fun launchPurchaseFlow(activity: Activity?, productId: String) {
        val productDetails = _productDetailsState.value[productId]
        if (productDetails == null) {
            _purchaseEvents.value = BillingEvent.PurchaseError("Product not available")
            return
        }

        val offerDetails = productDetails.offer
        if (offerDetails == null) {
            _purchaseEvents.value = BillingEvent.PurchaseError("Offer not available")
            return
        }

        val productDetailsParams = ProductDetailsParamsBuilder(5, false)
        productDetailsParams.productDetails = productDetails
        offerDetails.id?.let { productDetailsParams.offerId = it }
        zzbl.zzc(productDetailsParams.productDetails, "ProductDetails is required for constructing ProductDetailsParams.")

        val list = listOf(ProductDetailsParams(productDetailsParams))
        val productDetailsParamsList: List<ProductDetailsParams> = ArrayList(list)
        if (productDetailsParamsList.isEmpty()) {
            throw IllegalArgumentException("Details of the products must be provided.")
        }
        for (productDetailsParam in productDetailsParamsList) {
            if (productDetailsParam == null) {
                throw IllegalArgumentException("ProductDetailsParams cannot be null.")
            }
        }

        val flowParams = BillingFlowParams()
        // An empty packageName in the product JSON clears hasNewProductParams.
        var hasNewProductParams = true
        val firstParams = productDetailsParamsList[0]
        val jsonObject = firstParams.productDetails.json
        val packageName = jsonObject.optString("packageName")
        if (packageName.isEmpty()) {
            hasNewProductParams = false
        }
        flowParams.hasNewProductParams = hasNewProductParams
        val tokenEmpty = TextUtils.isEmpty(null)
        val skuEmpty = TextUtils.isEmpty(null)
        if ((!tokenEmpty || !skuEmpty) && !TextUtils.isEmpty(null)) {
            throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
        }

        flowParams.subscriptionUpdateParams = SubscriptionUpdateParams(9)
        flowParams.d = ArrayList<String>()
        flowParams.productDetailsParamsList = zzca.zzj(productDetailsParamsList)

        // Set before launching, so a failed launch below overwrites it with an error.
        _purchaseEvents.value = BillingEvent.PurchaseFlowStarted

        val result = billingClient?.launchBillingFlow(activity, flowParams)
        // A null result means there was no client; any non-zero response code also counts as a
        // failure to start.
        if (result == null || result.responseCode != 0) {
            _purchaseEvents.value = BillingEvent.PurchaseError("Could not start purchase")
        }
    }

    /**
     * Response code 0 is OK, 1 is user cancelled and 7 is item already owned in Play Billing.
     * Every other code becomes a PurchaseError that uses the debug message, or "Purchase failed"
     * when the message is blank.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val responseCode = result.responseCode
        if (responseCode != 0) {
            if (responseCode != 1) {
                if (responseCode != 7) {
                    val message = result.debugMessage
                    _purchaseEvents.value = BillingEvent.PurchaseError(if (message.isBlank()) "Purchase failed" else message)
                    return
                }
                // Falls back to an empty id when the list is null, empty or has no products.
                val productId = purchases?.firstOrNull()?.products?.firstOrNull() ?: ""
                _purchaseEvents.value = BillingEvent.ItemAlreadyOwned(productId)
                // Re-queries owned purchases so that an item the user already owns can be
                // processed again without a callback.
                queryPurchases(null)
                return
            }
            // A cancelled purchase resets the state to Loading instead of showing an error.
            _purchaseEvents.value = BillingEvent.Loading
            return
        }
        if (purchases != null) {
            for (purchase in purchases) {
                // Each purchase runs in its own coroutine, so a suspending credit save for one
                // purchase does not hold up the others.
                scope.launch { processPurchase(purchase) }
            }
        }
    }

    // Linear backoff capped at 30 seconds, at most 5 attempts
    fun retryConnection() {
        // Example: attempts one to five wait 2000, 4000, 6000, 8000 and 10000 ms, and a sixth call
        // returns at once.
        if (reconnectAttempts >= 5) return
        reconnectAttempts++
        val delayMs = (2000L * reconnectAttempts).coerceAtMost(30000L)
        // Cancelling the pending job leaves at most one delayed reconnect waiting.
        reconnectJob?.cancel(null)
        reconnectJob = scope.launch {
            delay(delayMs)
            startConnection()
        }
    }

    /**
     * Sends the product id on the shared flow and then briefly sets PurchaseAcknowledged before
     * returning to Loading. A collector that does not run between the two assignments sees only
     * Loading.
     */
    fun emitPurchaseUpdate(productId: String) {
        _purchaseUpdates.tryEmit(PurchaseUpdate(productId))
        _purchaseEvents.value = BillingEvent.PurchaseAcknowledged(productId)
        _purchaseEvents.value = BillingEvent.Loading
    }

    /** Loads the details of every product on sale into productDetailsFlow, by product id. */
    fun loadProductDetails() {
        // Asks for premium and credit-pack ids in one query and keys the results by each JSON
        // "productId". A non-zero response code leaves the previous map unchanged.
        billingClient?.queryProductDetails(BillingProducts.premiumProductIds + BillingProducts.creditPackProductIds) { result, details ->
            if (result.responseCode == 0) _productDetailsState.value = details.associateBy { it.json.getString("productId") }
        }
    }

    /**
     * Returns null when details are not loaded, the product is unknown or it has no offer.
     */
    fun getOfferToken(productId: String): String? {
        val productDetails = _productDetailsState.value[productId]
        val offerDetails = productDetails?.offer
        return offerDetails?.token
    }
}
