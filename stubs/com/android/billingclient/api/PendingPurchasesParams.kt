/* Stand-in for Google Play Billing (see BillingClient.kt): pending-purchases parameters. */
package com.android.billingclient.api

class PendingPurchasesParams(@JvmField val a: Int)
