/*
 * Renders two home-screen weather widget layouts and implements several unrelated factory, clock,
 * logging and callback interfaces, with the instance field kind picking the branch in some
 * overrides. updateWidgets takes given or fetched WeatherData, chooses a layout by kind, and sends
 * RemoteViews from buildWeatherWidgetViews or buildPreviewViews to the bound widget ids.
 * scheduleTimeout and awaitTimeout share the static TimeoutNode.head list and its condition. The
 * first inserts a node in order of remaining time and signals when the node becomes first; the
 * second waits for the earliest node to expire and unlinks it. The other helpers build typefaces,
 * file paths and back-stack entries, log profile install results, rewrap registrar components and
 * compare versions.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.lifecycle.Lifecycle

import com.google.android.gms.common.api.internal.Clock
import com.google.firebase.components.ComponentRegistrar
import com.one4studio.iconpack.MainActivity
import com.one4studio.iconpack.R
import com.one4studio.iconpack.widget.WeatherWidgetActionActivity
import com.one4studio.iconpack.widget.liquidweather.LiquidWeatherWidgetReceiver

import font.FontFamily
import font.FontWeight
import font.TypefaceProvider

import shared.ServiceFactory
import shared.ThreadFactories

import stream.FilePath
import stream.TextBuffer
import stream.TimeoutNode

import path.PathResolver

import support.AvailabilityChecker
import support.VersionState
import support.WatchdogThread

import callback.PurchaseQueryCallback

import studio.BoldWeatherWidgetReceiver

import nav.BackStackEntry
import nav.EntryOptions
import nav.NavDestination

import handle.DelayedTimeout
import handle.InstallerCallback
import handle.TimeoutHandle

import event.EventSink

import transport.Transport
import transport.TransportFactory
import transport.TransportParams

import http.OkHttpTransport

import listener.ResultListener

import crypto.CryptoFactory

import component.ComponentDescriptor

import util.TimeUtils

import config.Options
import config.Scheduler

import weather.WeatherData
import weather.WeatherRepository

import java.io.File
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.crypto.KeyAgreement

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * kind is fixed at construction and read by getInstance, toString and updateWidgets; any value
 * that none of them checks takes their else branch.
 */
class WeatherWidgetHelper(@JvmField val kind: Int) : TypefaceProvider, ServiceFactory, CryptoFactory, Clock,
    TimeoutHandle, EventSink, TransportFactory, ResultListener {

    companion object {

        @JvmStatic
        fun getDrawableId(context: Context, name: String): Int {
            // getIdentifier returns 0 when no drawable has that name, so a missing image becomes a
            // transparent colour instead of resource id 0.
            return context.resources.getIdentifier(name, "drawable", context.packageName)
                .takeIf { it != 0 } ?: android.R.color.transparent
        }

        @JvmStatic
        fun buildWeatherWidgetViews(context: Context, appWidgetId: Int, data: WeatherData): RemoteViews {
            // weather with a negative condition code is treated as missing
            val weather = if (data.conditionCode >= 0) data else null
            val hasWeather = weather != null
            // Missing weather uses the day artwork, since night is chosen only for present data
            // with isDay false.
            val state = if (weather != null && !weather.isDay) "night" else "day"
            // Unsupported codes and missing weather fall back to 3, e.g. a night reading with an
            // unsupported code gives "widget_weather_night_3".
            val code = if (hasWeather && weather!!.conditionCode in LiquidWeatherWidgetReceiver.supportedConditionCodes) {
                weather.conditionCode
            } else {
                3
            }
            val heroName = "widget_weather_${state}_${code}"
            val temp = if (hasWeather) {
                val value = weather!!
                // Clamped because only two digit images follow the minus sign: 23.6 gives 24,
                // -105.2 gives -105 and then -99.
                value.temperature.roundToInt().coerceIn(-99, 99)
            } else {
                0
            }
            val absTemp = abs(temp)
            val showNegative = hasWeather && temp < 0
            // Example: temp 24 gives hundreds 2 and tens 4, both shown; temp -7 gives hundreds 0,
            // which stays hidden, tens 7, and a minus sign.
            val showHundreds = hasWeather && absTemp >= 10
            val hundreds = absTemp / 10
            val tens = absTemp % 10

            val views = RemoteViews(context.packageName, R.layout.liquid_weather_widget)
            views.setImageViewResource(R.id.liquidWeatherWidgetHeroImage, getDrawableId(context, heroName))
            // Hidden parts get a transparent image and GONE, so the row collapses to the digits
            // actually shown.
            views.setImageViewResource(
                R.id.liquidWeatherWidgetMinusDigit,
                if (showNegative) getDrawableId(context, "widget_weather_day_minus") else android.R.color.transparent
            )
            views.setViewVisibility(R.id.liquidWeatherWidgetMinusDigit, if (showNegative) View.VISIBLE else View.GONE)
            views.setImageViewResource(
                R.id.liquidWeatherWidgetHundredsDigit,
                if (showHundreds) getDrawableId(context, "widget_rounded_$hundreds") else android.R.color.transparent
            )
            views.setViewVisibility(R.id.liquidWeatherWidgetHundredsDigit, if (showHundreds) View.VISIBLE else View.GONE)
            views.setImageViewResource(
                R.id.liquidWeatherWidgetTensDigit,
                if (hasWeather) getDrawableId(context, "widget_rounded_$tens") else android.R.color.transparent
            )
            views.setViewVisibility(R.id.liquidWeatherWidgetTensDigit, if (hasWeather) View.VISIBLE else View.GONE)
            views.setImageViewResource(
                R.id.liquidWeatherWidgetDegree,
                if (hasWeather) getDrawableId(context, "widget_weather_day_degree") else android.R.color.transparent
            )
            views.setViewVisibility(R.id.liquidWeatherWidgetDegree, if (hasWeather) View.VISIBLE else View.GONE)

            // Distinct request codes keep one PendingIntent per widget, because PendingIntents
            // with equal intents and request codes are shared; widget 5 gets 48005.
            val requestCode = appWidgetId + 48000
            val primaryIntent = Intent(context, WeatherWidgetActionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // resolveActivity returns null when no activity matches the intent, and the fallback
            // then opens MainActivity without CLEAR_TOP.
            val launchIntent = if (primaryIntent.resolveActivity(context.packageManager) != null) {
                primaryIntent
            } else {
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets;
            // FLAG_UPDATE_CURRENT lets a matching existing one take the new intent's extras.
            val pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.liquidWeatherWidgetRoot, pendingIntent)
            return views
        }

        /**
         * With isPreview true, fixed sample text is shown and no click action is set. Otherwise
         * the current date and the data are used, and missing data shows "WEATHER" and "--°".
         * Unlike the liquid layout, the temperature is not clamped.
         */
        @JvmStatic
        fun buildPreviewViews(
            context: Context,
            appWidgetId: Int = 0,
            data: WeatherData? = null,
            isPreview: Boolean = false
        ): RemoteViews {
            val formattedDate = if (isPreview) "THU · AUG 13" else {
                // Formats in the device locale and uppercases, giving text shaped like the preview
                // sample, e.g. "THU · AUG 13" in English.
                SimpleDateFormat("EEE · MMM d", Locale.getDefault()).format(Date()).uppercase(Locale.getDefault())
            }
            val description = when {
                isPreview -> "CLEAR SKY"
                else -> data?.takeIf { it.conditionCode >= 0 }?.description?.uppercase(Locale.getDefault())
                    ?: "WEATHER"
            }
            val temperature = when {
                isPreview -> "24°"
                // A negative condition code counts as missing here as well; otherwise 23.6 renders
                // as "24°".
                data == null || data.conditionCode < 0 -> "--°"
                else -> "${data.temperature.roundToInt()}°"
            }

            val views = RemoteViews(context.packageName, R.layout.bold_weather_widget)
            views.setTextViewText(R.id.boldWeatherWidgetLabel, description)
            views.setTextViewText(R.id.boldWeatherWidgetTemp, temperature)
            views.setTextViewText(R.id.boldWeatherWidgetDate, formattedDate)

            if (!isPreview) {
                // Uses a different offset from the liquid widget's 48000, so the two layouts'
                // request codes do not meet for small widget ids.
                val requestCode = appWidgetId + 36000
                val primaryIntent = Intent(context, WeatherWidgetActionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val launchIntent = if (primaryIntent.resolveActivity(context.packageManager) != null) {
                    primaryIntent
                } else {
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.boldWeatherWidgetRoot, pendingIntent)
            }

            return views
        }

        private const val PROFILE_INSTALLER_TAG = "ProfileInstaller"

        /**
         * Links the node into the shared queue. When there is no queue head yet, it first creates
         * the head and starts one daemon watchdog thread, so the thread does not keep the process
         * alive.
         */
        @JvmStatic
        fun scheduleTimeout(node: TimeoutNode, timeoutNanos: Long, hasDeadline: Boolean) {
            // the queue head and its watchdog thread are created on first use
            if (TimeoutNode.head == null) {
                TimeoutNode.head = TimeoutNode()
                val watchdog: Thread = WatchdogThread("Okio Watchdog")
                watchdog.isDaemon = true
                watchdog.start()
            }
            val now = System.nanoTime()
            if (timeoutNanos != 0L && hasDeadline) {
                // Both set: the earlier of timeout and deadline wins, e.g. now 1000, timeoutNanos
                // 500 and deadline 1300 give min(500, 300) + 1000 = 1300.
                node.timeoutAt = minOf(timeoutNanos, node.deadlineNanoTime() - now) + now
            } else if (timeoutNanos != 0L) {
                node.timeoutAt = timeoutNanos + now
            } else {
                if (!hasDeadline) {
                    // Neither a timeout nor a deadline means there is nothing to schedule, which
                    // this treats as a broken precondition.
                    throw AssertionError()
                }
                node.timeoutAt = node.deadlineNanoTime()
            }
            // Times are compared as differences from now rather than as raw nanoTime values,
            // because nanoTime readings may overflow and only differences are meaningful.
            val remaining = node.timeoutAt - now
            // keep the queue ordered by the time left until each timeout
            var prev = TimeoutNode.head!!
            var next: TimeoutNode?
            while (true) {
                next = prev.next
                // The loop stops only at a strictly later node, so a node with an equal remaining
                // time goes after nodes already queued.
                if (next == null || remaining < next.timeoutAt - now) {
                    break
                }
                prev = next
            }
            node.next = next
            prev.next = node
            // Signals only when the node became first, because only then does the waiter's current
            // wait end too late.
            if (prev === TimeoutNode.head) {
                TimeoutNode.condition.signal()
            }
        }

        @JvmStatic
        fun keepPath(path: FilePath): Boolean {
            // Rejects names ending in ".class" in any letter case, e.g. "A.CLASS"; all other paths
            // are kept.
            return !path.name.endsWith(".class", ignoreCase = true)
        }

        /**
         * Returns null when the caller should simply call again, the head itself when the queue
         * stayed idle, or the expired first node after unlinking it and setting its state to 2.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitTimeout(): TimeoutNode? {
            val node = TimeoutNode.head!!.next
            if (node == null) {
                // queue is empty: wait, and hand back the head once it stayed idle long enough
                val startNanos = System.nanoTime()
                // The head is returned only if the queue is still empty and the full idle time
                // passed; a signal or a newly added node during the wait gives null.
                TimeoutNode.condition.await(TimeoutNode.IDLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                return if (TimeoutNode.head!!.next == null &&
                    System.nanoTime() - startNanos >= TimeoutNode.IDLE_TIMEOUT_NANOS
                ) {
                    TimeoutNode.head
                } else {
                    null
                }
            }
            val waitNanos = node.timeoutAt - System.nanoTime()
            if (waitNanos > 0L) {
                // Waits only until the first node is due and then returns null, so the caller
                // checks again in case an earlier node was inserted meanwhile.
                TimeoutNode.condition.await(waitNanos, TimeUnit.NANOSECONDS)
                return null
            }
            TimeoutNode.head!!.next = node.next
            node.next = null
            node.state = 2
            return node
        }

        @JvmStatic
        fun createBackStackEntry(
            context: Context?,
            destination: NavDestination,
            arguments: Bundle?,
            hostLifecycleState: Lifecycle.State,
            viewModelStoreProvider: EntryOptions?
        ): BackStackEntry {
            // Each call gives the entry a fresh random UUID as its id.
            val id = UUID.randomUUID().toString()
            return BackStackEntry(context, destination, arguments, hostLifecycleState, viewModelStoreProvider, id, null)
        }

        @JvmStatic
        fun createTypeface(familyName: String?, weight: FontWeight, style: Int): Typeface {
            // The plain case returns the shared default typeface without building a new one.
            if (style == 0 && weight == FontWeight.Normal && familyName.isNullOrEmpty()) {
                return Typeface.DEFAULT
            }
            val family = if (familyName == null) Typeface.DEFAULT else Typeface.create(familyName, Typeface.NORMAL)
            // style 1 is passed as the italic flag, and the weight is applied as a number on top
            // of the chosen family.
            return Typeface.create(family, weight.weight, style == 1)
        }

        @JvmStatic
        fun toPath(text: String, normalize: Boolean): FilePath {
            // The text is written into the buffer as UTF-8 before the resolver reads it.
            val buffer = TextBuffer()
            buffer.writeUtf8(text)
            return PathResolver.toPath(buffer, normalize)
        }

        @JvmStatic
        fun toPath(file: File): FilePath {
            // File paths are converted without normalization.
            return toPath(file.toString(), false)
        }
    }

    override fun createNamed(family: FontFamily, weight: FontWeight, style: Int): Typeface {
        // The family argument is ignored, and every named request resolves to sans-serif.
        return createTypeface("sans-serif", weight, style)
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        return when (kind) {
            28 -> if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider)
            else -> if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
        }
    }

    override fun create(params: TransportParams): Transport {
        return OkHttpTransport(
            params.context,
            params.name,
            params.callback,
            params.useNoBackupDirectory,
            params.allowDataLossOnRecovery
        )
    }

    override fun create(): Any {
        // The cached pool starts threads on demand and reuses idle ones, naming them from the
        // "grpc-okhttp-%d" pattern; close shuts it down.
        return Executors.newCachedThreadPool(ThreadFactories.named("grpc-okhttp-%d"))
    }

    override fun createOutline(size: Long, scheduler: Scheduler, options: Options): InstallerCallback {
        // Only size is used, with offset 0; scheduler and options are not read.
        return DelayedTimeout(TimeUtils.fromOffsetAndSize(0L, size))
    }

    override fun now(): Long {
        // Wall-clock milliseconds, which can jump when the system clock changes, unlike the
        // nanoTime values used by the timeout queue.
        return System.currentTimeMillis()
    }

    override fun createDefault(style: Int, weight: FontWeight): Typeface {
        return createTypeface(null, weight, style)
    }

    override fun onDiagnosticProfileCompressed() {
        Log.d(PROFILE_INSTALLER_TAG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Unlisted codes, such as 9, log an empty message at debug level.
     */
    override fun onResultReceived(resultCode: Int, data: Any?) {
        val message = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // the error results carry the exception as data
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            // data is cast to Throwable?, so a null is allowed, but any other non-Throwable value
            // throws ClassCastException.
            Log.e(PROFILE_INSTALLER_TAG, message, data as Throwable?)
        } else {
            Log.d(PROFILE_INSTALLER_TAG, message)
        }
    }

    /**
     * Expects an ExecutorService such as the one from create(); any other type throws
     * ClassCastException.
     */
    override fun close(instance: Any) {
        (instance as ExecutorService).shutdown()
    }

    override fun toString(): String {
        // Only kind 25 has a custom name; other kinds use the default object string.
        return when (kind) {
            25 -> "RectangleShape"
            else -> super.toString()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun processRegistrar(registrar: ComponentRegistrar): List<ComponentDescriptor> {
        val list = ArrayList<ComponentDescriptor>()
        for (component in registrar.components as List<ComponentDescriptor>) {
            var entry = component
            val name = entry.name
            // named components are rebuilt around a factory that carries the name
            if (name != null) {
                val factory = PurchaseQueryCallback(4, name, entry)
                entry = ComponentDescriptor(
                    name,
                    entry.providedInterfaces,
                    entry.dependencies,
                    entry.instantiation,
                    factory,
                    entry.type
                )
            }
            list.add(entry)
        }
        return list
    }

    /**
     * Examples: local 3 and remote 5 give 1; local 5 and remote 5 give -1; local 0 and remote 0
     * give 0; local 0 and remote 2 give 1.
     */
    fun selectVersion(context: Context, checker: AvailabilityChecker): VersionState {
        val state = VersionState()
        state.localVersion = 0
        state.remoteVersion = 0
        state.selection = 0
        state.localVersion = checker.getLocalVersion(context)
        // The remote lookup is called with true only when no local version was found.
        state.remoteVersion = if (state.localVersion != 0) {
            checker.getRemoteVersion(context, false)
        } else {
            checker.getRemoteVersion(context, true)
        }
        // 0 when neither version is set, -1 when the local version is at least the remote one, else 1
        state.selection = if (state.localVersion == 0 && state.remoteVersion == 0) {
            0
        } else if (state.localVersion >= state.remoteVersion) {
            -1
        } else {
            1
        }
        return state
    }

    /**
     * Cancellation is rethrown so the coroutine stops instead of drawing widgets with no data.
     */
    suspend fun updateWidgets(context: Context, data: WeatherData?) {
        val manager = AppWidgetManager.getInstance(context)
        // without given data the weather is loaded; a failed load counts as no data, a cancelled one
        // stops the update
        val weather = data ?: runCatching { WeatherRepository.fetchWeather(context) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        when (kind) {
            LiquidWeatherWidgetReceiver.LIQUID_KIND -> {
                // Without usable weather, no liquid widget is updated, so each keeps the views it
                // last showed.
                if (weather != null && weather.conditionCode >= 0) {
                    val appWidgetIds = manager.getAppWidgetIds(
                        ComponentName(context, LiquidWeatherWidgetReceiver::class.java)
                    )
                    for (appWidgetId in appWidgetIds) {
                        manager.updateAppWidget(appWidgetId, buildWeatherWidgetViews(context, appWidgetId, weather))
                    }
                }
            }
            else -> {
                val appWidgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, BoldWeatherWidgetReceiver::class.java))
                // Bold widgets are updated even without weather and then show the placeholder
                // label and "--°".
                for (appWidgetId in appWidgetIds) {
                    manager.updateAppWidget(appWidgetId, buildPreviewViews(context, appWidgetId, weather))
                }
            }
        }
    }
}
