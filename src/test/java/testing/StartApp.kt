/*
 * Asserts nothing. It fails only when a wait times out, a placement throws, or getValue finds no
 * entry for the asked receiver in placed; everything else is printed.
 */
package testing

import android.appwidget.AppWidgetProvider
import app.widget.spec.WidgetCatalog
import com.one4studio.iconpack.MainActivity
import com.one4studio.iconpack.widget.liquidweather.LiquidWeatherWidgetReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import studio.BoldWeatherWidgetReceiver

/**
 * The start: does the host's part and no more. Starts MainActivity, places each active widget and
 * the bold weather widget, sends one minute tick and prints what the screen and each widget show.
 * Run by the README's start command; -Dweather.url (and -Dweather.location=lat,lon) point the
 * weather setting at a server.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val url = System.getProperty("weather.url")
        if (url != null) {
            // A value without a comma fails at destructuring, since the list then has a single
            // element.
            val (latitude, longitude) = System.getProperty("weather.location", "52.52,13.41").split(",").map { it.toDouble() }
            Host.locate(latitude, longitude, url)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for more entries than active widgets plus one: with four active widgets, at least
        // six visible texts and images.
        Host.waitFor { Host.describe(activity.window.decorView).size > WidgetCatalog.activeWidgets.size + 1 }
        println("== MainActivity")
        Host.describe(activity.window.decorView).forEach { println("  $it") }

        val receivers = WidgetCatalog.activeWidgets.map { it.receiver } + BoldWeatherWidgetReceiver::class.java
        val placed = receivers.associateWith { Host.place(it.asSubclass(AppWidgetProvider::class.java)) }
        // The weather widgets draw off the main thread once their request ends.
        Host.waitFor { Host.show(placed.getValue(BoldWeatherWidgetReceiver::class.java)).all { it.isNotEmpty() } }
        if (url != null) Host.waitFor { Host.show(placed.getValue(LiquidWeatherWidgetReceiver::class.java)).contains("widget_weather_day_degree") }
        // One minute tick: the alarms that the clock and date widgets scheduled go off.
        for (alarm in Host.alarms.scheduledAlarms) alarm.operation!!.send()
        // Idles the looper once, so the broadcasts those alarms sent are handled before anything
        // is printed.
        Host.waitFor { true }
        for ((receiver, id) in placed) {
            println("== ${receiver.simpleName} #$id")
            Host.show(id).forEach { println("  $it") }
        }
    }
}
