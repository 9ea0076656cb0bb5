/*
 * Stand-in for Google Play Billing, which is not served here and is not rebuilt: the names
 * BillingManager uses, with only the members it calls. It answers unpaid: no purchase is owned
 * and a purchase flow ends as cancelled by the user. Only a test's own call may put a purchase in
 * ownedPurchases or set nextFlowBuys. Its service answers on the main thread.
 */
package R2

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

/** A billing result: response code a (0 OK, 1 cancelled by the user, 7 already owned, 8 not owned) and message c. */
class g_2(@JvmField val a: Int, @JvmField val c: String)

private val OK = g_2(0, "")

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: g_2, purchases: List<k_2>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: g_2)

    fun onBillingServiceDisconnected()
}

interface PurchasesResponseListener {
    fun a(result: g_2, purchases: List<k_2>)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: g_2)
}

/** A purchase as its JSON c: productIds, purchaseState (1 purchased, 2 pending), purchaseToken, orderId, acknowledged. */
class k_2(@JvmField val c: JSONObject) {
    fun a(): List<String> = c.getJSONArray("productIds").let { ids -> List(ids.length()) { ids.getString(it) } }

    fun b(): Int = c.optInt("purchaseState", 1)

    fun c(): String? = c.optString("purchaseToken").ifEmpty { null }
}

/** Product details as JSON b: productId, packageName and the one-time offer. */
class j_2(@JvmField val b: JSONObject) {
    /** An offer: its token a and id b. */
    class Offer(@JvmField val a: String, @JvmField val b: String?)

    fun a(): Offer? = b.optJSONObject("offer")?.let { Offer(it.getString("token"), it.optString("id").ifEmpty { null }) }
}

/** Acknowledge parameters: purchase token b. */
class a_2 {
    @JvmField var b: String? = null
}

/** Consume parameters: purchase token a. */
class h_2 {
    @JvmField var a: String? = null
}

/** One product of a purchase flow: its details a and offer token c. */
class d_2(params: B.A_2) {
    @JvmField val a: j_2 = params.b!!
    @JvmField val c: String? = params.c
}

/** Purchase flow parameters. */
class e_2 {
    @JvmField var a = false
    @JvmField var b: b6.c_2? = null
    @JvmField var c: List<d_2>? = null
    @JvmField var d: ArrayList<String>? = null
}

object G {
    fun <T> J(item: T): List<T> = listOf(item)
}

/** The client builder: purchases listener c and pending-purchases parameters b. */
class b_2(@JvmField val context: Context) {
    @JvmField var c: PurchasesUpdatedListener? = null
    @JvmField var b: Any? = null

    /** Whether user-choice billing is asked for: never, in this stand-in. */
    fun a(): Boolean = false
}

/** Runs a purchases query against the store. */
class r_2(private val client: c_2, private val listener: PurchasesResponseListener) : Callable<Unit> {
    override fun call() = listener.a(if (client.H()) OK else client.l(), c_2.ownedPurchases.toList())
}

open class c_2(
    private val pendingPurchases: H4.e_2,
    private val context: Context,
    private val listener: PurchasesUpdatedListener?,
    private val builder: b_2,
) {
    constructor(pendingPurchases: H4.e_2, context: Context, builder: b_2) : this(pendingPurchases, context, null, builder)

    private val handler = Handler(Looper.getMainLooper())
    private var ready = false

    /** Starts the connection. */
    fun f(stateListener: BillingClientStateListener) {
        ready = true
        handler.post { stateListener.onBillingSetupFinished(OK) }
    }

    /** Ends the connection. */
    fun c() {
        ready = false
    }

    fun H(): Boolean = ready

    fun i(): Handler = handler

    fun g(): Executor = Executor { if (!handler.post(it)) throw RejectedExecutionException() }

    fun l(): g_2 = g_2(-1, "Service disconnected")

    fun u(code: Int, result: g_2, reason: zzjs) {
        Log.w("BillingClient", "$code $reason: ${result.a} ${result.c}")
    }

    /** Acknowledges an owned purchase. */
    fun a(params: a_2, listener: AcknowledgePurchaseResponseListener) {
        val purchase = ownedPurchases.find { it.c() == params.b }
        purchase?.c?.put("acknowledged", true)
        handler.post { listener.onAcknowledgePurchaseResponse(if (purchase != null) OK else g_2(8, "Item not owned")) }
    }

    fun consume(params: h_2, listener: (g_2) -> Unit) {
        val consumed = ownedPurchases.removeAll { it.c() == params.a }
        handler.post { listener(if (consumed) OK else g_2(8, "Item not owned")) }
    }

    fun queryProductDetails(productIds: List<String>, listener: (g_2, List<j_2>) -> Unit) {
        val details = productIds.map { id ->
            val token = UUID.nameUUIDFromBytes("${context.packageName}/$id".toByteArray()).toString()
            j_2(JSONObject().put("productId", id).put("type", "inapp").put("packageName", context.packageName)
                .put("offer", JSONObject().put("token", token)))
        }
        handler.post { listener(OK, details) }
    }

    /** Launches a purchase flow; it ends as cancelled, or as already owned, unless nextFlowBuys is set. */
    fun d(activity: Activity?, params: e_2): g_2 {
        if (!ready) return l()
        val productId = params.c!!.first().a.b.getString("productId")
        handler.post {
            val owned = ownedPurchases.filter { productId in it.a() }
            if (owned.isNotEmpty()) {
                listener?.onPurchasesUpdated(g_2(7, "Item already owned"), owned)
            } else if (nextFlowBuys) {
                nextFlowBuys = false
                val purchase = k_2(JSONObject().put("productIds", JSONArray().put(productId)).put("purchaseState", 1)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("orderId", "GPA.${UUID.randomUUID()}")
                    .put("acknowledged", false))
                ownedPurchases += purchase
                listener?.onPurchasesUpdated(OK, listOf(purchase))
            } else {
                listener?.onPurchasesUpdated(g_2(1, "User canceled"), null)
            }
        }
        return OK
    }

    companion object {
        /** The store's owned purchases: empty, so unpaid. Only a test's own call adds one. */
        @JvmField
        val ownedPurchases = mutableListOf<k_2>()

        /** Set by a test's own call only: the next purchase flow buys its product. */
        @JvmField
        var nextFlowBuys = false

        /** Runs task on executor; onTimeout runs if it is not done within timeoutMillis. Null when refused. */
        fun h(task: Callable<*>, timeoutMillis: Long, onTimeout: Runnable, handler: Handler, executor: Executor): Future<*>? {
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
class y_2 : c_2 {
    constructor(pendingPurchases: H4.e_2, context: Context, listener: PurchasesUpdatedListener, builder: b_2) :
        super(pendingPurchases, context, listener, builder)

    constructor(pendingPurchases: H4.e_2, context: Context, builder: b_2) : super(pendingPurchases, context, builder)
}
