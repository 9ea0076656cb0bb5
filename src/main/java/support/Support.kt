/*
 * Runs the timeout watchdog loop: while holding TimeoutNode.lock it asks
 * WeatherWidgetHelper.awaitTimeout for the next expired node, then calls timedOut after the lock
 * is released. AvailabilityChecker supplies the local and remote versions, and VersionState holds
 * them together with the chosen selection.
 */
package support

import android.content.Context
import app.widget.WeatherWidgetHelper
import stream.TimeoutNode
import kotlin.concurrent.withLock

interface AvailabilityChecker {
    fun getLocalVersion(context: Context): Int

    fun getRemoteVersion(context: Context, force: Boolean): Int
}

class VersionState {
    var localVersion = 0
    var remoteVersion = 0
    var selection = 0
}

/** Calls timedOut on each node whose time runs out; ends when the queue stays idle. */
class WatchdogThread(name: String) : Thread(name) {
    override fun run() {
        while (true) {
            try {
                val expired = TimeoutNode.lock.withLock {
                    val node = WeatherWidgetHelper.awaitTimeout()
                    // Getting head itself back means the queue stayed idle, so head is cleared and
                    // the thread ends.
                    if (node === TimeoutNode.head) {
                        TimeoutNode.head = null
                        return
                    }
                    node
                }
                expired?.timedOut()
            } catch (ignored: InterruptedException) {
            }
        }
    }
}
