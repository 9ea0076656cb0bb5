package lifetime

import R2.k_2
import android.content.Context

/** Keeps the purchase that unlocks every pack for life. */
class LifetimeManager(context: Context) {
    private val prefs = context.getSharedPreferences("lifetime", Context.MODE_PRIVATE)

    fun grant(purchase: k_2) {
        prefs.edit().putString("packs_purchase", purchase.c.toString()).apply()
    }
}
