package com.one4studio.iconpack.widget.liquidclock

import android.content.Context
import android.widget.RemoteViews
import app.widget.WeatherWidgetHelper
import app.widget.provider.MinuteWidgetProvider
import app.widget.provider.WidgetRenderer
import com.one4studio.iconpack.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Draws the time as HH:MM with the digit images widget_<style>_0 to widget_<style>_9. */
class LiquidClockRenderer(private val style: String) : WidgetRenderer {
    override val layout = R.layout.liquid_clock_widget

    override fun draw(context: Context, views: RemoteViews) {
        val time = SimpleDateFormat("HHmm", Locale.US).format(Date())
        for ((i, id) in digitIds.withIndex()) {
            views.setImageViewResource(id, WeatherWidgetHelper.getDrawableId(context, "widget_${style}_${time[i]}"))
        }
    }

    companion object {
        private val digitIds = intArrayOf(
            R.id.liquidClockHourTens, R.id.liquidClockHourUnits, R.id.liquidClockMinuteTens, R.id.liquidClockMinuteUnits,
        )
        val ROUNDED = LiquidClockRenderer("rounded")
        val TECH = LiquidClockRenderer("tech")
        val DECO = LiquidClockRenderer("deco")
    }
}

class RoundedLiquidClockReceiver : MinuteWidgetProvider(LiquidClockRenderer.ROUNDED)

class TechLiquidClockReceiver : MinuteWidgetProvider(LiquidClockRenderer.TECH)

class DecoLiquidClockReceiver : MinuteWidgetProvider(LiquidClockRenderer.DECO)
