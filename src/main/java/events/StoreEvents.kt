package events

import kotlinx.coroutines.flow.FlowCollector
import storage.WidgetStore

object StoreEvents {
    /** Hands each of the store's values to callback until cancelled. */
    suspend fun listen(store: WidgetStore, callback: FlowCollector<Map<String, String>>) {
        store.values.collect(callback)
    }
}
