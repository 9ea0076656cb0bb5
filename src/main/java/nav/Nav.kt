package nav

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle

interface NavDestination

interface EntryOptions

class BackStackEntry(
    val context: Context?,
    val destination: NavDestination,
    val arguments: Bundle?,
    val hostLifecycleState: Lifecycle.State,
    val viewModelStoreProvider: EntryOptions?,
    val id: String,
    val savedState: Bundle?,
)
