/*
 * Tests BillingManager under Robolectric. Connecting loads the products and replays owned
 * purchases. Premium and pack purchases are acknowledged and stored, credit packs are credited
 * once and consumed, pending and failed purchases surface as BillingEvents, and a lost connection
 * backs off. Work posted to the main looper runs only when the test idles it. Unlocks are read
 * through a new UnlockManager, so only stored values count.
 */
package app.billing

import android.os.Looper
import android.os.SystemClock
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import credits.CreditsRepository
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lifetime.LifetimeManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unlock.UnlockManager

/** BillingManager as MainActivity creates it, against the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val credits = CreditsRepository(context)
    private val manager = BillingManager(context, UnlockManager(context), LifetimeManager(context), credits)
    private val events = mutableListOf<BillingEvent>()
    private val updates = mutableListOf<PurchaseUpdate>()

    @Before
    fun collect() {
        // BillingClient state is held on the class and shared between tests, so it is reset first;
        // otherwise a purchase owned in one test would unlock things in the next.
        BillingClient.ownedPurchases.clear()
        BillingClient.nextFlowBuys = false
        // Unconfined collectors start at once in the caller, so they subscribe before any test
        // action and record every event in order.
        CoroutineScope(Dispatchers.Unconfined).launch { manager.purchaseEvents.collect { events += it } }
        CoroutineScope(Dispatchers.Unconfined).launch { manager.purchaseUpdates.collect { updates += it } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect() {
        manager.startConnection()
        idle()
    }

    /**
     * The purchase is built from JSON: state 1 is purchased and 2 is pending, and the token is
     * derived from the product id.
     */
    private fun purchase(productId: String, state: Int = 1) = Purchase(
        JSONObject().put("productIds", JSONArray().put(productId)).put("purchaseState", state)
            .put("purchaseToken", "token-$productId").put("acknowledged", false)
    )

    /** The unlocks as a new start reads them back from storage. */
    private fun unlocks() = UnlockManager(context)

    @Test
    fun connectingLoadsEveryProductAndUnlocksNothingUnpaid() {
        connect()
        // Every premium id and every credit-pack id must come back with details.
        assertEquals((BillingProducts.premiumProductIds + BillingProducts.creditPackProductIds).toSet(), manager.productDetailsFlow.value.keys)
        assertNotNull(manager.getOfferToken("unlock_all"))
        assertFalse(unlocks().premiumUnlocked.value)
        assertFalse(unlocks().allPacksUnlocked.value)
    }

    @Test
    fun aPurchaseFlowStartsAndEndsCancelledUnlessBought() {
        // Before connecting no product details exist, so the flow is refused with an error.
        manager.launchPurchaseFlow(null, "unlock_all")
        assertEquals(BillingEvent.PurchaseError("Product not available"), events.last())
        connect()
        manager.launchPurchaseFlow(null, "unlock_all")
        assertEquals(BillingEvent.PurchaseFlowStarted, events.last())
        // Once idled, a flow that ends without a purchase leaves the manager at Loading with
        // nothing unlocked.
        idle()
        assertEquals(BillingEvent.Loading, events.last())
        assertFalse(unlocks().premiumUnlocked.value)
        // With nextFlowBuys set, the next flow ends in a purchase.
        BillingClient.nextFlowBuys = true
        manager.launchPurchaseFlow(null, "unlock_all")
        idle()
        assertTrue(unlocks().premiumUnlocked.value)
    }

    @Test
    fun anOwnedPremiumPurchaseIsAcknowledgedAndUnlocksForGood() {
        val owned = purchase("unlock_all")
        BillingClient.ownedPurchases += owned
        connect()
        // The owned purchase's own JSON shows it acknowledged after connecting.
        assertTrue(owned.json.getBoolean("acknowledged"))
        assertTrue(unlocks().premiumUnlocked.value)
        assertTrue(BillingEvent.PurchaseAcknowledged("unlock_all") in events)
        // Exactly one update: the replayed purchase is reported once.
        assertEquals(listOf(PurchaseUpdate("unlock_all")), updates)
    }

    @Test
    fun theAllPacksPurchaseUnlocksThePacksForLife() {
        BillingClient.ownedPurchases += purchase("unlock_all_packs")
        connect()
        assertTrue(unlocks().allPacksUnlocked.value)
        assertFalse(unlocks().premiumUnlocked.value)
        // The pack purchase's JSON is kept under packs_purchase in the "lifetime" preferences, so
        // its token can be read back.
        val kept = context.getSharedPreferences("lifetime", 0).getString("packs_purchase", null)
        assertEquals("token-unlock_all_packs", JSONObject(kept!!).getString("purchaseToken"))
    }

    @Test
    fun aCreditPackIsCreditedOncePerTokenAndConsumed() {
        connect()
        val pack = purchase("credits_500")
        BillingClient.ownedPurchases += pack
        // The same purchase delivered twice must credit 500 only once, because the second delivery
        // carries the same token.
        repeat(2) {
            manager.onPurchasesUpdated(BillingResult(0, ""), listOf(pack))
            idle()
        }
        credits.readableDatabase.rawQuery("SELECT SUM(credits) FROM credit_purchases", null).use {
            it.moveToFirst()
            assertEquals(500, it.getInt(0))
        }
        // Consuming removes the pack from the owned purchases.
        assertTrue(BillingClient.ownedPurchases.isEmpty())
        assertEquals(listOf(PurchaseUpdate("credits_500")), updates)
    }

    @Test
    fun pendingPurchasesAndFailedOnesAreReported() {
        // A pending purchase grants nothing and is reported as PurchasesUnavailable.
        manager.onPurchasesUpdated(BillingResult(0, ""), listOf(purchase("unlock_all", state = 2)))
        idle()
        assertEquals(BillingEvent.PurchasesUnavailable, events.last())
        manager.onPurchasesUpdated(BillingResult(6, "Server error"), null)
        assertEquals(BillingEvent.PurchaseError("Server error"), events.last())
        // A blank debug message falls back to "Purchase failed"; a non-blank one is shown as it
        // is.
        manager.onPurchasesUpdated(BillingResult(6, " "), null)
        assertEquals(BillingEvent.PurchaseError("Purchase failed"), events.last())
    }

    @Test
    fun buyingWhatIsOwnedReportsItAndQueriesAgain() {
        connect()
        // The sale product is owned before the flow starts, so launching reports ItemAlreadyOwned
        // and the query that follows grants premium.
        BillingClient.ownedPurchases += purchase("unlock_all_sale")
        manager.launchPurchaseFlow(null, "unlock_all_sale")
        idle()
        assertTrue(BillingEvent.ItemAlreadyOwned("unlock_all_sale") in events)
        assertTrue(unlocks().premiumUnlocked.value)
    }

    @Test
    fun aLostConnectionIsRetriedFiveTimesWaitingTwoSecondsMoreEachTime() {
        val looper = shadowOf(Looper.getMainLooper())
        // The delay from now until the next posted task, that is, the wait the retry scheduled.
        fun waitMillis() = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        // Attempts 1 to 5 wait 2000 × attempt ms: 2, 4, 6, 8 and then 10 seconds.
        for (attempt in 1..5) {
            manager.retryConnection()
            idle()
            assertEquals(2000L * attempt, waitMillis())
        }
        // Past the fifth attempt the wait stays at 10000 ms.
        manager.retryConnection()
        idle()
        assertEquals(10000L, waitMillis())
        // Letting ten seconds pass runs the scheduled reconnect, which loads the product details.
        looper.idleFor(Duration.ofSeconds(10))
        assertTrue(manager.productDetailsFlow.value.isNotEmpty())
    }
}
