/*
 * Stand-in for Google Play Billing with the Play Store's billing service, which does not run here
 * and is not rebuilt: the types BillingManager uses, with only the members it calls. It answers
 * unpaid: no purchase is owned and a purchase flow ends as cancelled by the user. Only a test's
 * own call may put a purchase in ownedPurchases or set nextFlowBuys. Its service answers on the
 * main thread.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.internal.play_billing.zzjs
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException

/** A billing result: its response code (0 OK, 1 cancelled by the user, 7 already owned, 8 not owned) and message. */
class BillingResult(@JvmField val responseCode: Int, @JvmField val debugMessage: String)

private val OK = BillingResult(0, "")

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

/** A purchase as its JSON: productIds, purchaseState (1 purchased, 2 pending), purchaseToken, orderId, acknowledged. */
class Purchase(@JvmField val json: JSONObject) {
    val products: List<String> get() = json.getJSONArray("productIds").let { ids -> List(ids.length()) { ids.getString(it) } }

    val purchaseState: Int get() = json.optInt("purchaseState", 1)

    val purchaseToken: String? get() = json.optString("purchaseToken").ifEmpty { null }
}

/** Product details as JSON: productId, packageName and the one-time offer. */
class ProductDetails(@JvmField val json: JSONObject) {
    /** An offer: its token and id. */
    class Offer(@JvmField val token: String, @JvmField val id: String?)

    val offer: Offer? get() = json.optJSONObject("offer")?.let { Offer(it.getString("token"), it.optString("id").ifEmpty { null }) }
}

class AcknowledgePurchaseParams {
    @JvmField var purchaseToken: String? = null
}

class ConsumeParams {
    @JvmField var purchaseToken: String? = null
}

/** One product of a purchase flow: its details and offer id. */
class ProductDetailsParams(params: ProductDetailsParamsBuilder) {
    @JvmField val productDetails: ProductDetails = params.productDetails!!
    @JvmField val offerId: String? = params.offerId
}

/** Purchase flow parameters. */
class BillingFlowParams {
    @JvmField var hasNewProductParams = false
    @JvmField var subscriptionUpdateParams: SubscriptionUpdateParams? = null
    @JvmField var productDetailsParamsList: List<ProductDetailsParams>? = null
    @JvmField var d: ArrayList<String>? = null
}

/** The client builder: its purchases listener and pending-purchases parameters. */
class BillingClientBuilder(@JvmField val context: Context) {
    @JvmField var listener: PurchasesUpdatedListener? = null
    @JvmField var pendingPurchasesParams: Any? = null

    /** Whether user-choice billing is asked for: never, in this stand-in. */
    fun userChoiceBillingEnabled(): Boolean = false
}

/** Runs a purchases query against the store. */
class QueryPurchasesTask(private val client: BillingClient, private val listener: PurchasesResponseListener) : Callable<Unit> {
    override fun call() = listener.onQueryPurchasesResponse(
        if (client.isReady()) OK else client.disconnectedResult(), BillingClient.ownedPurchases.toList())
}

open class BillingClient(
    private val pendingPurchases: PendingPurchasesParams,
    private val context: Context,
    private val listener: PurchasesUpdatedListener?,
    private val builder: BillingClientBuilder,
) {
    constructor(pendingPurchases: PendingPurchasesParams, context: Context, builder: BillingClientBuilder) :
        this(pendingPurchases, context, null, builder)

    /** Where its answers are posted. */
    val handler = Handler(Looper.getMainLooper())
    private var ready = false

    /**
     * Here ready turns true at once and onBillingServiceDisconnected is never called. In Play
     * Billing, isReady stays false until the billing service binds, and that callback comes when
     * the connection drops.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        ready = true
        handler.post { stateListener.onBillingSetupFinished(OK) }
    }

    fun endConnection() {
        ready = false
    }

    fun isReady(): Boolean = ready

    /** Runs tasks on the handler's thread. */
    val executor = Executor { if (!handler.post(it)) throw RejectedExecutionException() }

    fun disconnectedResult(): BillingResult = BillingResult(-1, "Service disconnected")

    fun logFailure(code: Int, result: BillingResult, reason: zzjs) {
        Log.w("BillingClient", "$code $reason: ${result.responseCode} ${result.debugMessage}")
    }

    /** Acknowledges an owned purchase. */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = ownedPurchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.json?.put("acknowledged", true)
        handler.post {
            listener.onAcknowledgePurchaseResponse(if (purchase != null) OK else BillingResult(8, "Item not owned"))
        }
    }

    /**
     * The listener gets only the result here; Play Billing's consume listener also receives the
     * purchase token.
     */
    fun consume(params: ConsumeParams, listener: (BillingResult) -> Unit) {
        val consumed = ownedPurchases.removeAll { it.purchaseToken == params.purchaseToken }
        handler.post { listener(if (consumed) OK else BillingResult(8, "Item not owned")) }
    }

    /**
     * Every requested id gets details here, with a token derived only from the package name and
     * id, so it is the same on each call. Play returns details only for products set up for the
     * app.
     */
    fun queryProductDetails(productIds: List<String>, listener: (BillingResult, List<ProductDetails>) -> Unit) {
        val details = productIds.map { id ->
            val token = UUID.nameUUIDFromBytes("${context.packageName}/$id".toByteArray()).toString()
            ProductDetails(JSONObject().put("productId", id).put("type", "inapp").put("packageName", context.packageName)
                .put("offer", JSONObject().put("token", token)))
        }
        handler.post { listener(OK, details) }
    }

    /** Launches a purchase flow; it ends as cancelled, or as already owned, unless nextFlowBuys is set. */
    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): BillingResult {
        if (!ready) return disconnectedResult()
        val productId = params.productDetailsParamsList!!.first().productDetails.json.getString("productId")
        handler.post {
            val owned = ownedPurchases.filter { productId in it.products }
            if (owned.isNotEmpty()) {
                listener?.onPurchasesUpdated(BillingResult(7, "Item already owned"), owned)
            } else if (nextFlowBuys) {
                nextFlowBuys = false
                val purchase = Purchase(JSONObject().put("productIds", JSONArray().put(productId)).put("purchaseState", 1)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("orderId", "GPA.${UUID.randomUUID()}")
                    .put("acknowledged", false))
                ownedPurchases += purchase
                listener?.onPurchasesUpdated(OK, listOf(purchase))
            } else {
                listener?.onPurchasesUpdated(BillingResult(1, "User canceled"), null)
            }
        }
        return OK
    }

    companion object {
        /** The store's owned purchases: empty, so unpaid. Only a test's own call adds one. */
        @JvmField
        val ownedPurchases = mutableListOf<Purchase>()

        /** Set by a test's own call only: the next purchase flow buys its product. */
        @JvmField
        var nextFlowBuys = false

        /** Runs task on executor; onTimeout runs if it is not done within timeoutMillis. Null when refused. */
        fun runWithTimeout(task: Callable<*>, timeoutMillis: Long, onTimeout: Runnable, handler: Handler, executor: Executor): Future<*>? {
            val future = FutureTask(task)
            try {
                executor.execute(future)
            } catch (e: RejectedExecutionException) {
                return null
            }
            handler.postDelayed({
                if (!future.isDone) {
                    future.cancel(true)
                    onTimeout.run()
                }
            }, timeoutMillis)
            return future
        }
    }
}

/** The client for user-choice billing. */
class UserChoiceBillingClient : BillingClient {
    constructor(
        pendingPurchases: PendingPurchasesParams, context: Context, listener: PurchasesUpdatedListener, builder: BillingClientBuilder,
    ) : super(pendingPurchases, context, listener, builder)

    constructor(pendingPurchases: PendingPurchasesParams, context: Context, builder: BillingClientBuilder) :
        super(pendingPurchases, context, builder)
}
