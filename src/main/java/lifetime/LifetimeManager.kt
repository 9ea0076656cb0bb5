package lifetime

import android.content.Context
import com.android.billingclient.api.Purchase

/** Keeps the purchase that unlocks every pack for life. */
class LifetimeManager(context: Context) {
    private val prefs = context.getSharedPreferences("lifetime", Context.MODE_PRIVATE)

    fun grant(purchase: Purchase) {
        prefs.edit().putString("packs_purchase", purchase.json.toString()).apply()
    }
}
