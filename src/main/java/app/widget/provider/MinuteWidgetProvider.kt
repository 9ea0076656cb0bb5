/*
 * Keeps every placed widget of the concrete subclass redrawn on a recurring tick. System widget
 * updates, the tick broadcast and the time, time zone, boot, package-replaced and
 * exact-alarm-permission broadcasts each rebuild all widgets' views with the supplied renderer and
 * then reschedule through TickScheduler, so each redraw sets up the next. onEnabled starts ticking
 * when the first widget appears, and onDisabled cancels the tick alarm when the last one goes.
 */
package app.widget.provider

import alarm.TickScheduler
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent

abstract class MinuteWidgetProvider(
    private val renderer: WidgetRenderer,
) : AppWidgetProvider() {

    companion object {
        /**
         * Only these actions cause a redraw in onReceive; other broadcasts are left to the base
         * class.
         */
        private val tickActions = setOf(
            "com.example.iconpack.widget.ACTION_MINUTE_TICK",
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
        )
    }

    final override fun onEnabled(context: Context) {
        TickScheduler.scheduleTicks(context, this::class.java)
    }

    final override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        for (id in ids) {
            manager.updateAppWidget(
                id,
                WidgetViews.build(context, id, renderer),
            )
        }
        TickScheduler.scheduleTicks(context, this::class.java)
    }

    final override fun onReceive(context: Context, intent: Intent) {
        // The call to super runs first so the standard widget broadcasts still reach onUpdate,
        // onEnabled and onDisabled before the filter below.
        super.onReceive(context, intent)
        if (intent.action !in tickActions) return

        val appWidgetManager = AppWidgetManager.getInstance(context)
        // this::class.java is the runtime subclass, so each provider refreshes only its own
        // widgets.
        val componentName = ComponentName(context, this::class.java)
        val ids = appWidgetManager.getAppWidgetIds(componentName)
        // With no widgets placed, nothing is drawn and no tick is rescheduled, so the chain stops
        // here.
        if (ids.isEmpty()) return

        for (id in ids) {
            appWidgetManager.updateAppWidget(
                id,
                WidgetViews.build(context, id, renderer),
            )
        }
        TickScheduler.scheduleTicks(context, this::class.java)
    }

    final override fun onDisabled(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // AlarmManager cancels alarms whose intent matches this one, so the target class and
        // action here must match those the tick alarm was set with.
        val intent = Intent(context, this::class.java).setAction("com.example.iconpack.widget.ACTION_MINUTE_TICK")
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.cancel(pending)
    }
}
