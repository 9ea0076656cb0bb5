/*
 * Tests the widget work classes against Host. RefreshWidgetsTask draws a placed widget from the
 * WidgetStore, and UpdateWidgetTask copies store changes into WidgetState while it runs.
 * WidgetUpdateCollector does both and fails when its widget is not placed. Unconfined launches run
 * each task until it suspends, so every put is seen at once.
 */
package app.widget.work

import com.one4studio.iconpack.widget.liquiddate.LiquidDateWidgetReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import states.WidgetState
import storage.WidgetStore
import testing.Host

@RunWith(RobolectricTestRunner::class)
class WidgetWorkTest {
    /**
     * The store key that the liquid date widget shows.
     */
    private val text = "liquidDateWidgetText"

    @Test
    fun refreshingRedrawsThePlacedWidgetFromTheStore() = runBlocking {
        val id = Host.place(LiquidDateWidgetReceiver::class.java)
        val store = WidgetStore().apply { put(text, "MON 1 JAN") }
        RefreshWidgetsTask(store, AppWidgetEntry(Host.context, id)).run()
        assertEquals(listOf("MON 1 JAN"), Host.show(id))
    }

    @Test
    fun updatingKeepsTheStateAtTheStoresLatestValuesUntilCancelled() = runBlocking {
        val store = WidgetStore()
        val state = WidgetState()
        // Unconfined starts the task at once, so it is already listening when put is called.
        val task = launch(Dispatchers.Unconfined) { UpdateWidgetTask(store, state).run() }
        store.put(text, "1")
        assertEquals(mapOf(text to "1"), state.values)
        // After cancel the task no longer listens, so the value 2 never reaches the state.
        task.cancel()
        store.put(text, "2")
        assertEquals(mapOf(text to "1"), state.values)
    }

    @Test
    fun collectingRedrawsOnEachChangeAndEndsWhenAChildFails() = runBlocking {
        val id = Host.place(LiquidDateWidgetReceiver::class.java)
        val store = WidgetStore()
        val state = WidgetState()
        val collector = launch(Dispatchers.Unconfined) { WidgetUpdateCollector(AppWidgetEntry(Host.context, id), state).collect(store) }
        store.put(text, "TUE 2 JAN")
        assertEquals(mapOf(text to "TUE 2 JAN"), state.values)
        assertEquals(listOf("TUE 2 JAN"), Host.show(id))
        collector.cancel()
        // Redrawing a widget that is not placed fails: the listening child is cancelled and collect throws.
        val failure = withTimeout(5000) { runCatching { WidgetUpdateCollector(AppWidgetEntry(Host.context, 999), state).collect(store) } }
        assertEquals("Widget 999 is not placed", failure.exceptionOrNull()?.message)
    }
}
