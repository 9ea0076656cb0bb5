/*
 * Collects store updates for one widget entry into its widget state by running CollectUpdatesBlock
 * inside coroutineScope, so collect returns only once all child coroutines complete.
 */
package app.widget.work

import kotlinx.coroutines.coroutineScope
import states.WidgetState
import storage.WidgetStore

class WidgetUpdateCollector(private val widget: AppWidgetEntry,
                            private val widgetState: WidgetState) {

    suspend fun collect(data: WidgetStore) {

        coroutineScope(CollectUpdatesBlock(data, widget, widgetState))

    }
}
