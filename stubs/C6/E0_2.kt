/* Stand-in for Google Play Billing (see R2/BillingClient.kt): answers a purchases query that timed out. */
package C6

import R2.PurchasesResponseListener
import R2.c_2
import R2.g_2

class E0_2(private val kind: Int, private val client: c_2, private val listener: PurchasesResponseListener) : Runnable {
    override fun run() = listener.a(g_2(-3, "Timed out"), emptyList())
}
