/* Stand-in for Google Play Billing (see R2/BillingClient.kt): subscription-update parameters. */
package b6

class c_2(@JvmField val a: Int)
