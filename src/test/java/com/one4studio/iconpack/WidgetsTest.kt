/*
 * End-to-end tests of the widgets through Host and Robolectric. Each test places a widget
 * receiver, drives an update, a broadcast or a click, and reads back what the widget shows. They
 * cover the liquid weather, bold weather, liquid clock and liquid date widgets, the minute-tick
 * alarm that clocks keep only while placed, and MainActivity's widget and product lists. today
 * formats the current date in the default locale in upper case.
 */
package com.one4studio.iconpack

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.widget.WeatherWidgetHelper
import app.widget.spec.WidgetCatalog
import com.android.billingclient.api.BillingClient
import com.one4studio.iconpack.widget.WeatherWidgetActionActivity
import com.one4studio.iconpack.widget.liquidclock.DecoLiquidClockReceiver
import com.one4studio.iconpack.widget.liquidclock.RoundedLiquidClockReceiver
import com.one4studio.iconpack.widget.liquidclock.TechLiquidClockReceiver
import com.one4studio.iconpack.widget.liquiddate.LiquidDateWidgetReceiver
import com.one4studio.iconpack.widget.liquidweather.LiquidWeatherWidgetReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studio.BoldWeatherWidgetReceiver
import testing.Host
import unlock.UnlockManager
import weather.WeatherData

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = Host.context

    private fun today(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date()).uppercase(Locale.getDefault())

    @Test
    fun liquidWeatherShowsTheServedWeatherKeepsItWhenTheServerIsGoneAndRefreshesOnTap() {
        // The served line holds a place name, latitude, longitude, temperature 23.6, code 61 and
        // day flag 1.
        val server = Host.serveWeather("Here,52.5,13.4,23.6,61,1")
        val id = Host.place(LiquidWeatherWidgetReceiver::class.java)
        // Code 61 by day picks the day_61 image, and 23.6 rounds to 24, drawn as digit images 2
        // and 4 followed by a degree sign.
        val shown = listOf("widget_weather_day_61", "widget_rounded_2", "widget_rounded_4", "widget_weather_day_degree")
        Host.waitFor { Host.show(id) == shown }
        server.stop(0)
        // With the server stopped and no data passed, the last weather shown stays.
        runBlocking { WeatherWidgetHelper(LiquidWeatherWidgetReceiver.LIQUID_KIND).updateWidgets(context, null) }
        assertEquals(shown, Host.show(id))
        // Tapping the widget opens WeatherWidgetActionActivity.
        shadowOf(Host.widgets).getViewFor(id).performClick()
        assertEquals(WeatherWidgetActionActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun liquidWeatherShowsAMinusAndFallsBackToTheCode3Hero() {
        val id = Host.place(LiquidWeatherWidgetReceiver::class.java)
        // Code 99 at night falls back to the night_3 image, and -7 °C draws a minus, the digit 7
        // and a degree sign.
        runBlocking { WeatherWidgetHelper(LiquidWeatherWidgetReceiver.LIQUID_KIND).updateWidgets(context, WeatherData(99, false, -7.0, "")) }
        assertEquals(listOf("widget_weather_night_3", "widget_weather_day_minus", "widget_rounded_7", "widget_weather_day_degree"), Host.show(id))
    }

    @Test
    fun boldWeatherShowsTheWeatherOrPlaceholdersAndItsPreviewASample() {
        val server = Host.serveWeather("Here,52.5,13.4,23.6,61,1")
        val id = Host.place(BoldWeatherWidgetReceiver::class.java)
        // 23.6 °C shows as 24°, and code 61 shows as RAIN, its description in upper case.
        Host.waitFor { Host.show(id) == listOf("RAIN", "24°", today("EEE · MMM d")) }
        runBlocking {
            // Started undispatched and cancelled at its first suspension, the update must leave
            // the shown weather unchanged.
            launch(start = CoroutineStart.UNDISPATCHED) {
                WeatherWidgetHelper(BoldWeatherWidgetReceiver.BOLD_KIND).updateWidgets(context, null)
            }.cancel()
        }
        assertEquals(listOf("RAIN", "24°", today("EEE · MMM d")), Host.show(id))
        server.stop(0)
        runBlocking { WeatherWidgetHelper(BoldWeatherWidgetReceiver.BOLD_KIND).updateWidgets(context, null) }
        // Without a server the weather text falls back to WEATHER and --°, while the date is still
        // shown.
        assertEquals(listOf("WEATHER", "--°", today("EEE · MMM d")), Host.show(id))
        // The preview uses fixed sample values, including a fixed date, and has no click action.
        val preview = WeatherWidgetHelper.buildPreviewViews(context, isPreview = true).apply(context, FrameLayout(context))
        assertEquals(listOf("CLEAR SKY", "24°", "THU · AUG 13"), Host.describe(preview))
        assertFalse(preview.hasOnClickListeners())
    }

    @Test
    fun eachLiquidClockDrawsTheTimeInItsOwnDigits() {
        for ((receiver, style) in listOf(RoundedLiquidClockReceiver::class.java to "rounded",
            TechLiquidClockReceiver::class.java to "tech", DecoLiquidClockReceiver::class.java to "deco")) {
            val id = Host.place(receiver)
            // Each clock draws HHmm as four digit images in its own style, so 0941 becomes
            // widget_tech_0, widget_tech_9, widget_tech_4 and widget_tech_1.
            assertEquals(SimpleDateFormat("HHmm", Locale.US).format(Date()).map { "widget_${style}_$it" }, Host.show(id))
        }
    }

    @Test
    fun clocksRedrawOnTicksAndTimeChangesAndTickOnlyWhilePlaced() {
        fun send(action: String) {
            context.sendBroadcast(Intent(context, TechLiquidClockReceiver::class.java).setAction(action))
            Host.waitFor { true }
        }
        val tick = "com.example.iconpack.widget.ACTION_MINUTE_TICK"
        // A tick with no clock placed schedules no alarm.
        send(tick)
        assertTrue(Host.alarms.scheduledAlarms.isEmpty())
        val id = Host.place(TechLiquidClockReceiver::class.java)
        // Placing a clock schedules one alarm at a whole minute in the future.
        val next = Host.alarms.scheduledAlarms.single().triggerAtTime
        assertTrue(next % 60_000 == 0L && next > System.currentTimeMillis())
        // Disabling the receiver removes that alarm.
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertTrue(Host.alarms.scheduledAlarms.isEmpty())
        for (action in listOf(tick, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            ((shadowOf(Host.widgets).getViewFor(id) as ViewGroup).getChildAt(0) as ImageView).setImageDrawable(null)
            send(action)
            assertEquals(4, Host.show(id).size)
        }
        // Redrawing on a tick, a time change or a zone change schedules the next tick again,
        // leaving one alarm.
        assertEquals(1, Host.alarms.scheduledAlarms.size)
    }

    @Test
    fun liquidDateShowsToday() {
        assertEquals(listOf(today("EEE d MMM")), Host.show(Host.place(LiquidDateWidgetReceiver::class.java)))
    }

    @Test
    fun mainActivityListsWidgetsAndProductsPublishesPreviewsAndActsOnTaps() {
        // Owned purchases are cleared so that nothing owned from an earlier test unlocks premium.
        BillingClient.ownedPurchases.clear()
        // Pin requests are supported, so tapping a widget row can pin that widget.
        shadowOf(Host.widgets).setRequestPinAppWidgetSupported(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.waitFor { true }
        val widgetRows = activity.requireViewById<LinearLayout>(R.id.widgetList)
        // Each active widget is listed as its label, two spaces and its size label.
        assertEquals(WidgetCatalog.activeWidgets.map { "${it.label}  ${it.sizeLabel}" }, Host.describe(widgetRows))
        for (spec in WidgetCatalog.activeWidgets) {
            // Every active widget must have a preview published for the home-screen category.
            assertNotNull(Host.widgets.getWidgetPreview(ComponentName(context, spec.receiver), null, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN))
        }
        // Tapping the first row pins one RoundedLiquidClockReceiver widget.
        widgetRows.getChildAt(0).performClick()
        assertEquals(1, Host.widgets.getAppWidgetIds(ComponentName(context, RoundedLiquidClockReceiver::class.java)).size)

        val products = activity.requireViewById<LinearLayout>(R.id.productList)
        // The products appear in this fixed order.
        assertEquals(listOf("unlock_relica", "unlock_all", "unlock_all_sale", "unlock_all_packs", "credits_100", "credits_500"), Host.describe(products))
        // With the next flow set to buy, tapping the first product stores premium as unlocked.
        BillingClient.nextFlowBuys = true
        products.getChildAt(0).performClick()
        Host.waitFor { true }
        assertTrue(UnlockManager(context).premiumUnlocked.value)
    }
}
