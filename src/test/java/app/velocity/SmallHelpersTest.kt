/*
 * Unit tests for small helpers: VelocityTracker's velocity estimate and its row measuring for a
 * grid, data-class behaviour of WidgetSpec and DataPointAtTime, the active widget catalog,
 * SplitRanges over a string, and EventEmitter replacing an event nobody consumed. Each test builds
 * its inputs directly and checks exact values.
 */
package app.velocity

import app.events.EventEmitter
import app.events.EventValue
import app.widget.spec.PreviewKind
import app.widget.spec.WidgetCatalog
import app.widget.spec.WidgetSpec
import clock.ClockWidgetReceiver
import grid.ItemProvider
import grid.ItemSizes
import grid.ItemSpan
import grid.MeasuredItem
import grid.PlaceableFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import layout.Ranges
import measure.MeasureRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import split.SplitRanges

@RunWith(RobolectricTestRunner::class)
class SmallHelpersTest {
    /**
     * Samples are added in order as pairs of time in ms and position.
     */
    private fun tracker(vararg samples: Pair<Long, Float>) = VelocityTracker().apply { samples.forEach { addSample(it.first, it.second) } }

    @Test
    fun velocityIsTheImpulseVelocityPerSecondClampedToTheMaximum() {
        // The position rises 10 every 10 ms, which is 1 per ms or 1000 per second, below the
        // maximum of 5000.
        assertEquals(1000f, tracker(0L to 0f, 10L to 10f, 20L to 20f).calculateVelocity(5000f), 0.01f)
        // The same motion against a maximum of 500 is clamped to 500, and when reversed to -500,
        // so the sign is kept.
        assertEquals(500f, tracker(0L to 0f, 10L to 10f, 20L to 20f).calculateVelocity(500f), 0f)
        assertEquals(-500f, tracker(0L to 20f, 10L to 10f, 20L to 0f).calculateVelocity(500f), 0f)
        // With no samples the velocity is 0.
        assertEquals(0f, VelocityTracker().calculateVelocity(500f), 0f)
    }

    @Test
    fun aLongGapOrAnOldSampleStartsANewMovement() {
        // The sample before a 50 ms gap, and one 120 ms old, are left out: only the steady 1/ms remains.
        assertEquals(1000f, tracker(0L to 0f, 50L to 100f, 60L to 110f).calculateVelocity(5000f), 0.01f)
        // Without the age cut, the drop from 900 to 20 would dominate; the six remaining samples
        // move 20 per 20 ms, which is 1000 per second.
        assertEquals(1000f, tracker(0L to 900f, 20L to 20f, 40L to 40f, 60L to 60f, 80L to 80f, 100L to 100f, 120L to 120f)
            .calculateVelocity(5000f), 0.01f)
    }

    @Test
    fun aMaximumThatIsNotPositiveIsRefused() {
        // Zero, a negative value and NaN are all refused.
        for (max in floatArrayOf(0f, -1f, Float.NaN)) {
            val e = assertThrows(IllegalArgumentException::class.java) { tracker(0L to 0f).calculateVelocity(max) }
            // The message must match exactly, including the value as Kotlin prints it, such as
            // NaN.
            assertEquals("maximumVelocity should be a positive value. You specified=$max", e.message)
        }
    }

    @Test
    fun gridLinesPlaceItemsLeftToRightAndSpaceAllButTheLast() {
        val lines = mapOf(0 to MeasureRun(0, listOf(ItemSpan(1), ItemSpan(2))), 1 to MeasureRun(2, listOf(ItemSpan(3))))
        val measurer = VelocityTracker(
            ItemSizes(intArrayOf(10, 20, 30), intArrayOf(0, 10, 30)), 3, 4,
            PlaceableFactory { index, constraints, column, span, _ -> MeasuredItem(index, constraints, column, span) },
            ItemProvider { lines.getValue(it) },
        )
        val first = measurer.measureRow(0)
        // Spacing follows every line but the last, so row 1 gets 0.
        assertEquals(4, first.spacing)
        // Columns advance by span, so item 0 takes column 0 and item 1 column 1.
        assertEquals(listOf(0 to 0, 1 to 1), first.items.map { it.index to it.column })
        // Each item is fixed to the width its span covers from its column, with unbounded height:
        // span 2 from column 1 gives 20 + 30 = 50, and span 3 from column 0 gives 10 + 20 + 30 =
        // 60.
        assertEquals(Ranges.packConstraints(10, 10, 0, Int.MAX_VALUE), first.items[0].constraints)
        assertEquals(Ranges.packConstraints(50, 50, 0, Int.MAX_VALUE), first.items[1].constraints)
        val last = measurer.measureRow(1)
        assertEquals(0, last.spacing)
        assertEquals(Ranges.packConstraints(60, 60, 0, Int.MAX_VALUE), last.items[0].constraints)
    }

    /**
     * Spec has WidgetSpec's fields, so its generated hashCode and toString can be compared with
     * WidgetSpec's.
     */
    private data class Spec(val label: String, val sizeLabel: String, val receiver: Class<*>, val cols: Int, val rows: Int,
                            val preview: PreviewKind, val transparentPreview: Boolean)

    /**
     * Point mirrors DataPointAtTime's time and dataPoint in the same way.
     */
    private data class Point(val time: Long, val dataPoint: Float)

    @Test
    fun specsAndPointsCompareHashAndPrintAsDataClasses() {
        val spec = WidgetSpec("Clock", "2×1", ClockWidgetReceiver::class.java, 2, 1, PreviewKind.CLOCK, false)
        val same = Spec("Clock", "2×1", ClockWidgetReceiver::class.java, 2, 1, PreviewKind.CLOCK, false)
        assertEquals(WidgetSpec("Clock", "2×1", ClockWidgetReceiver::class.java, 2, 1, PreviewKind.CLOCK, false), spec)
        assertNotEquals(WidgetSpec("Clock", "2×1", ClockWidgetReceiver::class.java, 2, 2, PreviewKind.CLOCK, false), spec)
        assertEquals(same.hashCode(), spec.hashCode())
        /**
         * Only the class name differs in the printed form, so "Spec(" is swapped for
         * "WidgetSpec(".
         */
        assertEquals(same.toString().replace("Spec(", "WidgetSpec("), spec.toString())

        val point = DataPointAtTime().apply { time = 7; dataPoint = Float.NaN }
        /**
         * The two are equal despite NaN: the comparison treats NaN as equal to NaN, as
         * Float.compare does.
         */
        assertEquals(DataPointAtTime().apply { time = 7; dataPoint = Float.NaN }, point)
        assertEquals(Point(7, Float.NaN).hashCode(), point.hashCode())
        assertEquals("DataPointAtTime(time=7, dataPoint=NaN)", point.toString())
    }

    @Test
    fun theCatalogResolvesToTheRelicaSet() {
        // activeWidgets must be the very same list object, and it holds five widgets.
        assertSame(WidgetCatalog.relicaWidgets, WidgetCatalog.activeWidgets)
        assertEquals(5, WidgetCatalog.activeWidgets.size)
    }

    /**
     * Each range from SplitRanges is cut out of the input, so the pieces can be compared as
     * strings.
     */
    private fun split(input: String, delimiter: String) = SplitRanges(input, delimiter).map { input.substring(it) }.toList()

    @Test
    fun splitRangesCoverEachPieceIncludingEmptyOnes() {
        // Two adjacent delimiters give an empty piece between them.
        assertEquals(listOf("a", "b", "", "c"), split("a,b,,c", ","))
        // An empty input still yields one empty piece.
        assertEquals(listOf(""), split("", ","))
        // A zero-length delimiter matches before every character and at the end.
        assertEquals(listOf("", "a", "b", ""), split("ab", ""))
        // After the only piece, next throws NoSuchElementException.
        val iterator = SplitRanges("a", ",").iterator()
        iterator.next()
        assertThrows(NoSuchElementException::class.java) { iterator.next() }
    }

    @Test
    fun eventsReplaceAnUnconsumedOneAndReachACollector() = runBlocking {
        val emitter = EventEmitter()
        val (first, second) = EventValue() to EventValue()
        val received = mutableListOf<Any?>()
        val collector = launch { emitter.events.collect { received += it } }
        // Lets the collector start and subscribe before anything is emitted.
        yield()
        // The collector has not run since: the second event replaces the first.
        emitter.tryEmit(first)
        emitter.tryEmit(second)
        yield()
        assertEquals(listOf<Any?>(second), received)
        // emit, unlike the two tryEmit calls, delivers first after second.
        emitter.emit(first)
        yield()
        assertEquals(listOf<Any?>(second, first), received)
        // The collector never ends on its own, so it is cancelled to let runBlocking return.
        collector.cancel()
    }
}
