/* Stand-in for Google Play Billing (see BillingClient.kt): answers a purchases query that timed out. */
package com.android.billingclient.api

class QueryPurchasesTimeout(private val kind: Int, private val client: BillingClient, private val listener: PurchasesResponseListener) :
    Runnable {
    override fun run() = listener.onQueryPurchasesResponse(BillingResult(-3, "Timed out"), emptyList())
}
