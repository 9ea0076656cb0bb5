package com.one4studio.iconpack.widget.liquiddate

import android.content.Context
import android.widget.RemoteViews
import app.widget.provider.MinuteWidgetProvider
import app.widget.provider.WidgetRenderer
import com.one4studio.iconpack.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Draws today's date, e.g. "THU 13 AUG". */
object LiquidDateRenderer : WidgetRenderer {
    override val layout = R.layout.liquid_date_widget

    override fun draw(context: Context, views: RemoteViews) {
        val locale = Locale.getDefault()
        views.setTextViewText(R.id.liquidDateWidgetText, SimpleDateFormat("EEE d MMM", locale).format(Date()).uppercase(locale))
    }
}

class LiquidDateWidgetReceiver : MinuteWidgetProvider(LiquidDateRenderer)
