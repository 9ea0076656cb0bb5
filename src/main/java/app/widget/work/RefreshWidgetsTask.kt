/*
 * Runs RefreshWidgetsBlock for one widget entry inside coroutineScope, so run returns only after
 * all its children finish.
 */
package app.widget.work

import kotlinx.coroutines.coroutineScope
import storage.WidgetStore

class RefreshWidgetsTask(
    private val store: WidgetStore,
    private val widget: AppWidgetEntry,
) {
    suspend fun run() {

        coroutineScope(RefreshWidgetsBlock(store, widget))
    }
}
