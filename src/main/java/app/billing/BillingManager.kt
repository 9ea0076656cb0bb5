package app.billing

import B.A_2

import C6.E0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import R2.G
import R2.r_2
import R2.y_2
import R2.c_2
import R2.a_2
import R2.b_2
import R2.d_2
import R2.e_2
import R2.g_2
import R2.h_2
import R2.j_2
import R2.k_2
import R2.PurchasesUpdatedListener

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
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main
    )

    private val _productDetailsState = MutableStateFlow<Map<String, j_2>>(emptyMap())
    val productDetailsFlow: StateFlow<Map<String, j_2>> = _productDetailsState

    private val _purchaseEvents = MutableStateFlow<BillingEvent>(BillingEvent.Loading)
    val purchaseEvents: StateFlow<BillingEvent> = _purchaseEvents

    private val _purchaseUpdates: MutableSharedFlow<PurchaseUpdate> = MutableSharedFlow(extraBufferCapacity = 5)
    val purchaseUpdates: MutableSharedFlow<PurchaseUpdate> = _purchaseUpdates

    private var billingClient: c_2? = null
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null

    fun startConnection() {
        val existingClient = billingClient
        existingClient?.c()

        val builder = b_2(context)
        builder.c = this
        builder.b = H4.e_2(10)
        if (builder.c == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        if (builder.b == null) {
            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
        }

        val pendingPurchasesParams = builder.b as H4.e_2
        val listener = builder.c as BillingManager?
        val client: c_2 = if (listener != null) {
            if (builder.a()) {
                y_2(pendingPurchasesParams, context, listener, builder)
            } else {
                c_2(pendingPurchasesParams, context, listener, builder)
            }
        } else {
            if (builder.a()) {
                y_2(pendingPurchasesParams, context, builder)
            } else {
                c_2(pendingPurchasesParams, context, builder)
            }
        }

        billingClient = client
        client.f(BillingConnectionListener(this))
    }

    fun queryPurchases(callback: (ResultCallback)?) {
        val bc = billingClient
        if (bc != null && bc.H()) {
            val innerCallback = PurchaseQueryCallback(5, this, callback)

            val endTimeInMillis = 30000L // 30 seconds
            val runner = r_2(bc, innerCallback)

            val timeoutTask = c_2.h(runner, endTimeInMillis, E0_2(4, bc, innerCallback), bc.i(), bc.g())

            if (timeoutTask == null) {
                val resultToReturn = bc.l()
                bc.u(9, resultToReturn, zzjs.MISSING_RESULT_FROM_EXECUTE_ASYNC)
                innerCallback.a(resultToReturn, zzca.zzk())
            }
        } else {
            callback?.invoke(false)
        }
    }

    suspend fun processPurchase(purchase: k_2) {
        val c = purchase.c // Json Object
        val purchaseState = purchase.b()

        when (purchaseState) {
            2 -> _purchaseEvents.value = BillingEvent.PurchasesUnavailable
            1 -> {
                val productsList = purchase.a()
                val relevantProducts = productsList.filter { it in BillingProducts.premiumProductIds }

                if (relevantProducts.isNotEmpty()) {
                    if (!c.optBoolean("acknowledged", true)) {
                        acknowledgePurchase(1, purchase.c())
                    }

                    if (productsList.contains("unlock_relica") || productsList.contains("unlock_all") || productsList.contains("unlock_all_sale")) {
                        unlockManager.premiumUnlocked.value = true
                        unlockManager.persist()
                        val productId = productsList.first { it in listOf("unlock_relica", "unlock_all", "unlock_all_sale") }
                        emitPurchaseUpdate(productId)
                    }

                    if (productsList.contains("unlock_all_packs")) {
                        unlockManager.allPacksUnlocked.value = true
                        unlockManager.persist()
                        scope.launch { lifetimeManager.grant(purchase) }
                        emitPurchaseUpdate("unlock_all_packs")
                    }
                }

                if (productsList.isEmpty() || productsList.none { it in BillingProducts.creditPackProductIds }) return
                val productId = productsList.firstOrNull { it in BillingProducts.creditPackProductIds } ?: productsList.first()
                val isCreditsPack = CreditsRepository.creditsForProduct(productId) > 0
                val saveResult: CreditsSaveResult? = if (isCreditsPack) {
                    creditsRepository.runInTransaction(
                        CreditsSaveRequest(
                            creditsRepository,
                            productId,
                            purchase.c(),
                            if (TextUtils.isEmpty(c.optString("orderId"))) null else c.optString("orderId"),
                            0
                        )
                    )
                } else null

                if (!isCreditsPack || saveResult != CreditsSaveResult.FAILED) {
                    val purchaseToken = purchase.c() ?: throw IllegalArgumentException("Purchase token must be set")
                    val consumeParams = h_2()
                    consumeParams.a = purchaseToken
                    scope.launch { billingClient?.consume(consumeParams) { if (it.a == 0) emitPurchaseUpdate(productId) } }
                } else {
                    _purchaseEvents.value = BillingEvent.PurchaseError("Could not save premium purchase")
                }
            }
        }
    }

    fun acknowledgePurchase(type: Int, token: String?) {
        val params = a_2()
        params.b = token
        val bc = billingClient
        if (bc != null) {
            bc.a(params, AcknowledgeCallback(type, this, token))
        }
    }

    fun launchPurchaseFlow(activity: Activity?, productId: String) {
        val productDetails = _productDetailsState.value[productId]
        if (productDetails == null) {
            _purchaseEvents.value = BillingEvent.PurchaseError("Product not available")
            return
        }

        val offerDetails = productDetails.a()
        if (offerDetails == null) {
            _purchaseEvents.value = BillingEvent.PurchaseError("Offer not available")
            return
        }

        val productDetailsParams = A_2(5, false)
        productDetailsParams.b = productDetails
        offerDetails.b?.let { productDetailsParams.c = it }
        zzbl.zzc(productDetailsParams.b, "ProductDetails is required for constructing ProductDetailsParams.")

        val list = G.J(d_2(productDetailsParams))
        val listBuilder: List<d_2> = ArrayList(list)
        if (listBuilder.isEmpty()) {
            throw IllegalArgumentException("Details of the products must be provided.")
        }
        for (productDetailsParam in listBuilder) {
            if (productDetailsParam == null) {
                throw IllegalArgumentException("ProductDetailsParams cannot be null.")
            }
        }

        val obj = e_2()
        var hasNewProductParams = true
        val param0 = listBuilder[0]
        val jsonObject = param0.a.b
        val packageName = jsonObject.optString("packageName")
        if (packageName.isEmpty()) {
            hasNewProductParams = false
        }
        obj.a = hasNewProductParams
        val tokenEmpty = TextUtils.isEmpty(null)
        val skuEmpty = TextUtils.isEmpty(null)
        if ((!tokenEmpty || !skuEmpty) && !TextUtils.isEmpty(null)) {
            throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
        }

        obj.b = b6.c_2(9)
        obj.d = ArrayList<String>()
        obj.c = zzca.zzj(listBuilder)

        _purchaseEvents.value = BillingEvent.PurchaseFlowStarted

        val result = billingClient?.d(activity, obj)
        if (result == null || result.a != 0) {
            _purchaseEvents.value = BillingEvent.PurchaseError("Could not start purchase")
        }
    }

    override fun onPurchasesUpdated(result: g_2, purchases: List<k_2>?) {
        val responseCode = result.a
        if (responseCode != 0) {
            if (responseCode != 1) {
                if (responseCode != 7) {
                    val message = result.c
                    _purchaseEvents.value = BillingEvent.PurchaseError(if (message.isBlank()) "Purchase failed" else message)
                    return
                }
                val productId = purchases?.let { it.firstOrNull() }?.a()?.let { it.firstOrNull() } ?: ""
                _purchaseEvents.value = BillingEvent.ItemAlreadyOwned(productId)
                queryPurchases(null)
                return
            }
            _purchaseEvents.value = BillingEvent.Loading
            return
        }
        if (purchases != null) {
            for (purchase in purchases) {
                scope.launch { processPurchase(purchase) }
            }
        }
    }

    // Linear backoff capped at 30 seconds, at most 5 attempts
    fun retryConnection() {
        if (reconnectAttempts >= 5) return
        reconnectAttempts++
        val delayMs = (2000L * reconnectAttempts).coerceAtMost(30000L)
        val existingJob = reconnectJob
        existingJob?.cancel(null)
        reconnectJob = scope.launch {
            delay(delayMs)
            startConnection()
        }
    }

    fun emitPurchaseUpdate(productId: String) {
        _purchaseUpdates.tryEmit(PurchaseUpdate(productId))
        _purchaseEvents.value = BillingEvent.PurchaseAcknowledged(productId)
        _purchaseEvents.value = BillingEvent.Loading
    }

    /** Loads the details of every product on sale into productDetailsFlow, by product id. */
    fun loadProductDetails() {
        billingClient?.queryProductDetails(BillingProducts.premiumProductIds + BillingProducts.creditPackProductIds) { result, details ->
            if (result.a == 0) _productDetailsState.value = details.associateBy { it.b.getString("productId") }
        }
    }

    fun getOfferToken(productId: String): String? {
        val productDetails = _productDetailsState.value[productId]
        val offerDetails = productDetails?.a()
        val token = offerDetails?.a
        return token
    }
}
