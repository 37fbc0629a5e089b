/*
 * Re-arms the one-shot daily alarm that wakes PushNotificationReceiver, on demand and whenever the
 * system clock or time zone changes.
 */
package dalvitix.skins.mods.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

class TimeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action

        // Other actions are ignored; a clock or zone change shifts the wall-clock target, so the
        // alarm is set again.
        if (Intent.ACTION_TIME_CHANGED == action || Intent.ACTION_TIMEZONE_CHANGED == action) {
            scheduleNotification(context!!)
        }
    }

    companion object {
        /**
         * Sets the daily alarm that fires PushNotificationReceiver; app start calls it too.
         */
        fun scheduleNotification(context: Context) {
            // Today at 19:00; adding INTERVAL_MILLIS below targets tomorrow at 19:00, whatever the
            // current hour.
            val alarmStartTime = ZonedDateTime
                .now(ZoneId.systemDefault())
                .with(LocalTime.of(19, 0, 0))
                .toInstant().toEpochMilli()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The same request code and target intent give a matching PendingIntent, so cancel
            // removes any alarm set earlier before the new one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, PushNotificationReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
            // A single alarm that AlarmManager does not repeat by itself.
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                alarmStartTime + PushNotificationReceiver.INTERVAL_MILLIS,
                pendingIntent
            )
        }
    }
}
