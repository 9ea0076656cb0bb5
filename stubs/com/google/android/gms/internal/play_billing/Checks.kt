/* Stand-in for Google Play Billing (see com/android/billingclient/api/BillingClient.kt): its internal helpers. */
package com.google.android.gms.internal.play_billing

object zzbl {
    fun zzc(value: Any?, message: String): Any = requireNotNull(value) { message }
}

object zzca {
    fun <T> zzk(): List<T> = emptyList()

    fun <T> zzj(items: Collection<T>): List<T> = ArrayList(items)
}

enum class zzjs { MISSING_RESULT_FROM_EXECUTE_ASYNC }
