package weather

import android.appwidget.AppWidgetProvider

/** The classic weather widget; the classic set is not active in this build. */
class WeatherWidgetReceiver : AppWidgetProvider()
