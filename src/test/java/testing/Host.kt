/*
 * Lets a Robolectric test act as launcher and device for app widgets. place binds a fresh id to a
 * provider and runs its first update. show and describe then flatten the views the shadow
 * AppWidgetManager holds into the visible texts and drawable entry names. waitFor pumps the main
 * looper between checks, so results posted by background work can show up. locate and serveWeather
 * write the last GPS fix and the weather endpoint setting.
 */
package testing

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import weather.WeatherRepository
import weatherstub.WeatherServer
import java.io.File

/** The host's part under Robolectric: placing widgets, reading what they show, the device's location. */
object Host {
    /**
     * Each placement takes the next value, so ids run 1000, 1001, … and stay distinct for as long
     * as this object lives.
     */
    private var nextId = 1000
    /**
     * These are getters, not stored values: every read goes back to RuntimeEnvironment instead of
     * holding one Application.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()
    val widgets: AppWidgetManager get() = AppWidgetManager.getInstance(context)
    val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /** Places a widget of receiver with the initial layout its provider XML names, as a launcher does. */
    fun place(receiver: Class<out AppWidgetProvider>): Int {
        val component = ComponentName(context, receiver)
        val info = context.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA)
        val xml = context.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Skips the document start and any other events up to the root element, whose attributes
        // hold initialLayout.
        while (xml.next() != XmlPullParser.START_TAG) continue
        val layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        // The shadow then binds this id to an info holding only the provider and initial layout,
        // which getViewFor later renders.
        val id = nextId++
        shadowOf(widgets).addBoundWidget(id, AppWidgetProviderInfo().also { it.provider = component; it.initialLayout = layout })
        // The launcher shows the initial layout, then the system asks the provider to draw it.
        widgets.updateAppWidget(id, RemoteViews(context.packageName, layout))
        // Needs a no-argument constructor. onUpdate is called directly rather than through a
        // broadcast, so the provider's onReceive does not run for this first update.
        receiver.getDeclaredConstructor().newInstance().onUpdate(context, widgets, intArrayOf(id))
        return id
    }

    fun show(appWidgetId: Int): List<String> = describe(shadowOf(widgets).getViewFor(appWidgetId))

    /** The visible texts and image names in a view, in order. */
    fun describe(view: View): List<String> = when {
        // An invisible or gone view hides its whole subtree. Children are visited depth first: a
        // visible TextView showing 12:00 followed by an ImageView drawn from R.drawable.sun gives
        // [12:00, sun]. An empty TextView still yields an empty string.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        view is ImageView && view.drawable != null ->
            listOf(context.resources.getResourceEntryName(shadowOf(view.drawable).createdFromResId))
        else -> emptyList()
    }

    /** Runs the main looper until condition holds; fails after 5 s. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Posted tasks run before each check, and the deadline is tested only after it, so
            // waitFor { true } flushes the queue once. The sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The device at latitude, longitude, with the weather setting pointed at url. */
    fun locate(latitude: Double, longitude: Double, url: String) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        // commit writes synchronously, so the setting is stored before locate returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(WeatherRepository.ENDPOINT_SETTING, url).commit()
    }

    /** A weather stand-in serving one observation ("name,lat,lon,temperature,code,is_day") at the device's place. */
    fun serveWeather(observation: String): HttpServer {
        val data = File.createTempFile("weather", ".csv")
        data.writeText(observation)
        data.deleteOnExit()
        val server = WeatherServer.start(data.toPath(), 0)
        // With one observation the server's nearest-place search always picks it, so these
        // coordinates need not match its line. Nothing here stops the returned server.
        locate(52.5, 13.4, "http://localhost:${server.address.port}/v1/forecast")
        return server
    }
}
