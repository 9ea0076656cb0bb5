/* Stand-in for Google Play Billing (see BillingClient.kt): subscription-update parameters. */
package com.android.billingclient.api

class SubscriptionUpdateParams(@JvmField val a: Int)
