/*
 * Tests the roles WeatherWidgetHelper plays, chosen by the kind number it is built with: the
 * timeout watchdog, path handling, back stack entries, typefaces, crypto lookups, executors and
 * transports, outlines and the clock, profile logging, component registration and version
 * selection. Most checks call one helper method and compare its result with what the matching
 * library type gives. Kind 0 is used unless a test needs another, such as 28 or 25.
 */
package app.widget

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import com.google.firebase.components.ComponentRegistrar
import component.ComponentDescriptor
import config.Options
import config.Scheduler
import font.FontFamily
import font.FontWeight
import handle.DelayedTimeout
import http.OkHttpTransport
import nav.NavDestination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTrace
import stream.TimeoutNode
import support.AvailabilityChecker
import transport.TransportParams
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import javax.crypto.KeyAgreement
import kotlin.concurrent.withLock

@RunWith(RobolectricTestRunner::class)
class WeatherWidgetHelperRolesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val helper = WeatherWidgetHelper(0)

    @Test
    fun theWatchdogTimesOutTheSoonestFirstAndEndsWhenIdle() {
        // A blocking queue lets the test thread wait for each callback from the watchdog thread.
        val timedOut = LinkedBlockingQueue<String>()
        fun node(name: String) = object : TimeoutNode() {
            override fun timedOut() {
                timedOut += name
            }
        }
        val start = System.nanoTime()
        // scheduleTimeout is called with TimeoutNode.lock held, the same lock the watchdog takes;
        // "late" gets 500 ms.
        TimeoutNode.lock.withLock { WeatherWidgetHelper.scheduleTimeout(node("late"), 500_000_000, false) }
        Thread.sleep(50)
        // The watchdog is waiting for "late": a node whose deadline comes sooner than its timeout cuts that wait short.
        val soon = node("soon").apply { deadline(100, MILLISECONDS) }
        TimeoutNode.lock.withLock { WeatherWidgetHelper.scheduleTimeout(soon, 2_000_000_000, true) }
        assertEquals("soon", timedOut.poll(2, SECONDS))
        // "soon" fired before the 500 ms of "late" ran out, so the watchdog's wait was cut short
        // rather than run to its end.
        assertTrue(System.nanoTime() - start < 500_000_000)
        // "late" still fires afterwards, at its own time.
        assertEquals("late", timedOut.poll(2, SECONDS))
        // Waits up to three idle periods for the watchdog to clear head and end.
        val end = System.currentTimeMillis() + 3 * TimeoutNode.IDLE_TIMEOUT_MILLIS
        while (TimeoutNode.head != null && System.currentTimeMillis() < end) Thread.sleep(50)
        assertNull(TimeoutNode.head)
    }

    @Test
    fun pathsAreNormalizedOnlyWhenAskedAndClassFilesDropped() {
        // With normalization asked for, a/../b collapses to b; a File is kept as it was written.
        assertEquals("b", WeatherWidgetHelper.toPath("a/../b", true).toString())
        assertEquals("a/../b", WeatherWidgetHelper.toPath(File("a/../b")).toString())
        // keepPath drops class files whatever the case of the extension.
        assertFalse(WeatherWidgetHelper.keepPath(WeatherWidgetHelper.toPath("x/A.CLASS", false)))
        assertTrue(WeatherWidgetHelper.keepPath(WeatherWidgetHelper.toPath("x/A.java", false)))
    }

    @Test
    fun backStackEntriesHoldWhatTheyAreGivenWithTheirOwnIds() {
        val destination = object : NavDestination {}
        val arguments = Bundle()
        val first = WeatherWidgetHelper.createBackStackEntry(context, destination, arguments, Lifecycle.State.RESUMED, null)
        val second = WeatherWidgetHelper.createBackStackEntry(context, destination, arguments, Lifecycle.State.RESUMED, null)
        // The destination and arguments come back as the same objects that were passed in.
        assertSame(destination, first.destination)
        assertSame(arguments, first.arguments)
        assertEquals(Lifecycle.State.RESUMED, first.hostLifecycleState)
        // Two entries from identical inputs still get distinct ids.
        assertNotEquals(first.id, second.id)
    }

    @Test
    fun typefacesFollowWeightAndStyle() {
        // Style 0 at normal weight returns the shared default typeface itself.
        assertSame(Typeface.DEFAULT, helper.createDefault(0, FontWeight.Normal))
        // Robolectric's typefaces keep the family and the weight asked for.
        val bold = shadowOf(helper.createNamed(FontFamily(), FontWeight(700), 1)).fontDescription
        // A FontFamily with no arguments resolves to sans-serif.
        assertEquals("sans-serif" to 700, bold.familyName to bold.style)
        // A non-normal weight on the default family gives a typeface that carries weight 300.
        assertEquals(300, shadowOf(helper.createDefault(0, FontWeight(300))).fontDescription.style)
    }

    @Test
    fun kind28GivesKeyAgreementsAndOtherKindsKeyPairGenerators() {
        // Kind 28 returns a KeyAgreement with or without a named provider.
        assertTrue(WeatherWidgetHelper(28).getInstance("DH", null) is KeyAgreement)
        assertTrue(WeatherWidgetHelper(28).getInstance("DH", Security.getProvider("SunJCE")) is KeyAgreement)
        // Other kinds return a KeyPairGenerator, here using providers from the JDK's built-in set.
        assertTrue(helper.getInstance("RSA", null) is KeyPairGenerator)
        assertTrue(helper.getInstance("RSA", Security.getProvider("SunRsaSign")) is KeyPairGenerator)
        // An unknown algorithm surfaces NoSuchAlgorithmException from the lookup.
        assertThrows(NoSuchAlgorithmException::class.java) { helper.getInstance("NoSuchAlgorithm", null) }
    }

    @Test
    fun executorThreadsAreNumberedAndTransportsKeepTheirParams() {
        val executor = helper.create() as ExecutorService
        val started = CountDownLatch(2)
        val names = ConcurrentHashMap.newKeySet<String>()
        // Each task waits until both have started, so two threads must run at once and both names
        // are recorded.
        repeat(2) {
            executor.execute {
                names += Thread.currentThread().name
                started.countDown()
                started.await()
            }
        }
        assertTrue(started.await(5, SECONDS))
        // Thread names carry a counter that starts at 0.
        assertEquals(setOf("grpc-okhttp-0", "grpc-okhttp-1"), names)
        helper.close(executor)
        assertTrue(executor.isShutdown)
        // Built from TransportParams, the transport keeps each field exactly as it was passed.
        val transport = helper.create(TransportParams(context, "db", null, true, false)) as OkHttpTransport
        assertEquals(listOf(context, "db", null, true, false),
            listOf(transport.context, transport.name, transport.callback, transport.useNoBackupDirectory, transport.allowDataLossOnRecovery))
    }

    @Test
    fun outlinesSpanTheirSizeFromZeroAndNowIsTheClock() {
        // The size 500 becomes the half-open span 0 until 500.
        val outline = helper.createOutline(500, object : Scheduler {}, object : Options {}) as DelayedTimeout
        assertEquals(0L until 500L, outline.span)
        // now() follows the wall clock to within one second.
        assertEquals(System.currentTimeMillis().toDouble(), helper.now().toDouble(), 1000.0)
    }

    @Test
    fun profileResultsAreLoggedByNameAndErrorsWithTheirThrowable() {
        val failure = IOException()
        // Result code 1 logs RESULT_INSTALL_SUCCESS at debug level; code 7 logs
        // RESULT_IO_EXCEPTION at error level with the throwable attached.
        helper.onResultReceived(1, null)
        helper.onResultReceived(7, failure)
        helper.onDiagnosticProfileCompressed()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf(Log.DEBUG to "RESULT_INSTALL_SUCCESS", Log.ERROR to "RESULT_IO_EXCEPTION", Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED"),
            logs.map { it.type to it.msg })
        assertSame(failure, logs[1].throwable)
        // Kind 25 prints as RectangleShape.
        assertEquals("RectangleShape", WeatherWidgetHelper(25).toString())
    }

    @Test
    fun namedComponentsRunTheirFactoryInATraceSectionAndUnnamedOnesStay() {
        val sections = mutableListOf<String>()
        // The named factory records the trace sections open while it runs.
        val named = ComponentDescriptor("db", emptySet(), emptySet(), 0, { sections += ShadowTrace.getCurrentSections(); "made from $it" }, 0)
        val unnamed = ComponentDescriptor(null, emptySet(), emptySet(), 0, { it }, 0)
        // Named components get a factory that runs inside a trace section named after them;
        // unnamed ones pass through.
        val components = helper.processRegistrar(ComponentRegistrar { listOf(named, unnamed) })
        // The unnamed descriptor comes back as the same object.
        assertSame(unnamed, components[1])
        // The wrapped factory still returns what the original made.
        assertEquals("made from container", components[0].factory("container"))
        // Exactly one section, "db", was open during the call.
        assertEquals(listOf("db"), sections)
    }

    @Test
    fun theRemoteVersionIsForcedOnlyWithoutALocalOne() {
        // Reports the selection and whether the remote version was asked for with force.
        fun select(local: Int, remote: Int): Pair<Int, Boolean> {
            var forced = false
            val state = helper.selectVersion(context, object : AvailabilityChecker {
                override fun getLocalVersion(context: Context) = local
                override fun getRemoteVersion(context: Context, force: Boolean) = remote.also { forced = force }
            })
            return state.selection to forced
        }
        // Without a local version the remote one is read with force: remote 0 gives selection 0
        // and remote 2 gives 1. With local 3 above remote 2 the selection is -1, and with local 1
        // below 2 it is 1, both without force.
        assertEquals(0 to true, select(0, 0))
        assertEquals(1 to true, select(0, 2))
        assertEquals(-1 to false, select(3, 2))
        assertEquals(1 to false, select(1, 2))
    }
}
