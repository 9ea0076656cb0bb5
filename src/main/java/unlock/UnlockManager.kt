/*
 * Keeps two unlock flags in the "unlocks" preferences. Each StateFlow starts from its stored
 * value, or false when the value is absent, and persist writes both current values back.
 */
package unlock

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** What has been unlocked, read from storage at start and kept by persist(). */
class UnlockManager(context: Context) {
    private val prefs = context.getSharedPreferences("unlocks", Context.MODE_PRIVATE)

    val premiumUnlocked = MutableStateFlow(prefs.getBoolean(PREMIUM, false))

    val allPacksUnlocked = MutableStateFlow(prefs.getBoolean(ALL_PACKS, false))

    fun persist() {
        // apply updates the in-memory preferences at once, so a new UnlockManager reads these
        // values immediately.
        prefs.edit().putBoolean(PREMIUM, premiumUnlocked.value).putBoolean(ALL_PACKS, allPacksUnlocked.value).apply()
    }

    private companion object {
        const val PREMIUM = "premium_unlocked"
        const val ALL_PACKS = "all_packs_unlocked"
    }
}
