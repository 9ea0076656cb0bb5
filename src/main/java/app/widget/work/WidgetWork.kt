package app.widget.work

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import events.StoreEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import states.WidgetState
import storage.WidgetStore

/** One placed widget. */
class AppWidgetEntry(private val context: Context, private val appWidgetId: Int) {
    /** Redraws the widget's provider layout, as AppWidgetManager does, with each value set on the view of its name. */
    fun redraw(values: Map<String, String>) {
        val manager = AppWidgetManager.getInstance(context)
        val info = manager.getAppWidgetInfo(appWidgetId) ?: throw IllegalStateException("Widget $appWidgetId is not placed")
        val views = RemoteViews(context.packageName, info.initialLayout)
        for ((name, value) in values) {
            views.setTextViewText(context.resources.getIdentifier(name, "id", context.packageName), value)
        }
        manager.updateAppWidget(appWidgetId, views)
    }
}

/** Writes each value it is handed into the state. */
class WidgetStateCallback(private val state: WidgetState, private val kind: Int) : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        state.values = value
    }
}

/** Redraws the widget once from the store's current values. */
class RefreshWidgetsBlock(private val store: WidgetStore, private val widget: AppWidgetEntry) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch { widget.redraw(store.values.value) }
    }
}

/** Keeps the state at the store's values and redraws the widget on each change. */
class CollectUpdatesBlock(
    private val store: WidgetStore,
    private val widget: AppWidgetEntry,
    private val state: WidgetState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch { StoreEvents.listen(store, WidgetStateCallback(state, 2)) }
        scope.launch { store.values.collect { widget.redraw(it) } }
    }
}
