package bigclock

import android.appwidget.AppWidgetProvider

/** A classic widget; the classic set is not active in this build. */
class BigClockWidgetReceiver : AppWidgetProvider()
