package battery

import android.appwidget.AppWidgetProvider

/** A classic widget; the classic set is not active in this build. */
class BatteryWidgetReceiver : AppWidgetProvider()
