package listener

import R2.BillingClientStateListener
import R2.g_2
import app.billing.BillingManager

/** The billing connection: once set up, loads product details and owned purchases; else reconnects. */
class BillingConnectionListener(private val manager: BillingManager) : BillingClientStateListener {
    override fun onBillingSetupFinished(result: g_2) {
        if (result.a == 0) {
            manager.loadProductDetails()
            manager.queryPurchases(null)
        } else {
            manager.retryConnection()
        }
    }

    override fun onBillingServiceDisconnected() = manager.retryConnection()
}
