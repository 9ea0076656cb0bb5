package app.billing

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult

sealed class BillingEvent {
    data object Loading : BillingEvent()
    data object PurchasesUnavailable : BillingEvent()
    data object PurchaseFlowStarted : BillingEvent()
    data class PurchaseError(val message: String) : BillingEvent()
    data class ItemAlreadyOwned(val productId: String) : BillingEvent()
    data class PurchaseAcknowledged(val productId: String) : BillingEvent()
}

data class PurchaseUpdate(val productId: String)

object BillingProducts {
    val premiumProductIds = listOf("unlock_relica", "unlock_all", "unlock_all_sale", "unlock_all_packs")

    /** Credit packs and the credits each gives. */
    val creditPacks = mapOf("credits_100" to 100, "credits_500" to 500)

    val creditPackProductIds = creditPacks.keys.toList()
}

/** The answer to acknowledging the purchase with this token; type 1 is an unlock. */
class AcknowledgeCallback(private val type: Int, private val manager: BillingManager, private val token: String?) :
    AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        if (result.responseCode != 0) Log.w("BillingManager", "Acknowledging $token (type $type) failed: ${result.debugMessage}")
    }
}
