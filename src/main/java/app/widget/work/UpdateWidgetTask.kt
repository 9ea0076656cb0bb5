/*
 * Connects a widget state to store events by passing StoreEvents.listen a WidgetStateCallback
 * built from the state and the value 1, suspending for as long as that call does.
 */
package app.widget.work

import events.StoreEvents
import states.WidgetState
import storage.WidgetStore

class UpdateWidgetTask(
    private val store: WidgetStore,
    private val widgetState: WidgetState,
) {
    suspend fun run() {

        StoreEvents.listen(
            store,
            WidgetStateCallback(widgetState, 1),
        )
    }
}
