package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object TickScheduler {
    /** Schedules the provider's next minute tick at the next minute boundary, exact when allowed. */
    @JvmStatic
    fun scheduleTicks(context: Context, providerClass: Class<*>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same intent and request code 0 that MinuteWidgetProvider.onDisabled cancels.
        val intent = Intent(context, providerClass).setAction("com.example.iconpack.widget.ACTION_MINUTE_TICK")
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val nextMinute = (System.currentTimeMillis() / 60_000 + 1) * 60_000
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExact(AlarmManager.RTC, nextMinute, pending)
        } else {
            alarmManager.set(AlarmManager.RTC, nextMinute, pending)
        }
    }
}
