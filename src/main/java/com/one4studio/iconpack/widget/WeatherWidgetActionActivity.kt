package com.one4studio.iconpack.widget

import android.app.Activity
import android.os.Bundle
import com.one4studio.iconpack.widget.liquidweather.LiquidWeatherWidgetReceiver
import studio.BoldWeatherWidgetReceiver

/** The weather widgets' tap: refreshes both weather kinds and finishes. */
class WeatherWidgetActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LiquidWeatherWidgetReceiver.refresh(
            applicationContext,
            LiquidWeatherWidgetReceiver.LIQUID_KIND,
            BoldWeatherWidgetReceiver.BOLD_KIND,
        ) {}
        finish()
    }
}
