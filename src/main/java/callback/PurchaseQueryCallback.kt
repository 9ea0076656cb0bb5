package callback

import android.os.Trace
import app.billing.BillingManager
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import component.ComponentDescriptor

/**
 * kind 5: the answer to BillingManager a's purchases query, reported to callback b.
 * kind 4: the factory of component b, named a, run inside a trace section of that name.
 */
class PurchaseQueryCallback(private val kind: Int, private val a: Any?, private val b: Any?) :
    PurchasesResponseListener, (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
        val callback = b as ResultCallback?
        if (result.responseCode == 0) {
            (a as BillingManager).onPurchasesUpdated(result, purchases)
            callback?.invoke(true)
        } else {
            callback?.invoke(false)
        }
    }

    override fun invoke(container: Any?): Any? {
        Trace.beginSection(a as String)
        try {
            return (b as ComponentDescriptor).factory(container)
        } finally {
            Trace.endSection()
        }
    }
}
