/* Stand-in for Google Play Billing (see R2/BillingClient.kt): the product-details parameters builder. */
package B

import R2.j_2

class A_2(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField var b: j_2? = null
    @JvmField var c: String? = null
}
