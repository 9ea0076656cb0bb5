/* Stand-in for Google Play Billing (see R2/BillingClient.kt): pending-purchases parameters. */
package H4

class e_2(@JvmField val a: Int)
