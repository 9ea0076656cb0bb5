/* Stand-in for Google Play Billing (see BillingClient.kt): the product-details parameters builder. */
package com.android.billingclient.api

class ProductDetailsParamsBuilder(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField var productDetails: ProductDetails? = null
    @JvmField var offerId: String? = null
}
