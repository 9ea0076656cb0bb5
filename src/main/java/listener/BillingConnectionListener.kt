package listener

import app.billing.BillingManager
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/** The billing connection: once set up, loads product details and owned purchases; else reconnects. */
class BillingConnectionListener(private val manager: BillingManager) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == 0) {
            manager.loadProductDetails()
            manager.queryPurchases(null)
        } else {
            manager.retryConnection()
        }
    }

    override fun onBillingServiceDisconnected() = manager.retryConnection()
}
