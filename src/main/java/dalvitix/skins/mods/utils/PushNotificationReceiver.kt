/*
 * Posts a daily reminder notification when the app has not been launched in today's morning
 * window. An alarm delivers a broadcast to PushNotificationReceiver, whose onReceive compares the
 * launch time stored in PreferencesManager with today's midnight to 12:31 range and, outside it,
 * calls createNotification. That function builds three shuffled messages sharing one PendingIntent
 * that reopens MainActivity, and posts them through a channel registered on each pass.
 */
package dalvitix.skins.mods.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import dalvitix.skins.mods.R
import dalvitix.skins.mods.ui.MainActivity
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import timber.log.Timber

class PushNotificationReceiver : BroadcastReceiver() {

    private var pendingIntent : PendingIntent? = null
    private var pushCount = 0

    companion object {

        /**
         * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, the same value as INTERVAL_MILLIS.
         */
        const val ONE_DAY_MILLIS = 1000 * 60 * 60 * 24L
        const val NOTIFY_ID = 0
        const val APP_NOTIFY_ID = "101"
        const val APP_CHANNEL_ID = "Application channel"
        const val INTERVAL_MILLIS = 1000 * 60 * 60 * 24L
    }

    data class PushNotification(val title: String, val description: String)

    override fun onReceive(context: Context, intent: Intent?) {
        /**
         * Today at 12:31:00 in the system zone, the upper end of the window.
         */
        val endTimeMilli = ZonedDateTime
            .now(ZoneId.systemDefault())
            .with(LocalTime.of(12, 31, 0))
            .toInstant().toEpochMilli()
        /**
         * Midnight today in the system zone, the lower end of the window.
         */
        val startTimeMilli = ZonedDateTime
            .now(ZoneId.systemDefault())
            .with(LocalTime.of(0, 0, 0))
            .toInstant().toEpochMilli()
        /**
         * A missing key yields 0, which is never inside today's range, so a launch that was never
         * recorded leads to a notification.
         */
        val applicationStart = PreferencesManager
            .getInstance(context)
            .getLong(PreferencesManager.PREF_APPLICATION_START, 0)

        // Notify only if the app was not started today between midnight and 12:31
        if (!(applicationStart in startTimeMilli..endTimeMilli)) {
            createNotification(context)
        }
        Timber.d("Gotcha alarm start")
    }
}

fun createNotification(context: Context) {
    val notifications = listOf(
        PushNotificationReceiver.PushNotification(
            context.getString(R.string.notification_title_first),
            context.getString(R.string.notification_description_first)
        ),
        PushNotificationReceiver.PushNotification(
            context.getString(R.string.notification_title_second),
            context.getString(R.string.notification_description_second)
        ),
        PushNotificationReceiver.PushNotification(
            context.getString(R.string.notification_title_third),
            context.getString(R.string.notification_description_third)
        )
    ).shuffled()

    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
    // one; the extra passes on the stored PREF_PUSH_ON_CLICK_START_APP flag.
    val notificationIntent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("startIntentWithPush", PreferencesManager
            .getInstance(context)
            .getBoolean(PreferencesManager.PREF_PUSH_ON_CLICK_START_APP, false))
    }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
    // extra on each call.
    val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // All three are posted under the same NOTIFY_ID, so each replaces the one before and only the
    // last entry of the shuffled list stays shown.
    for (notification in notifications) {
        val builder = NotificationCompat
            .Builder(context, PushNotificationReceiver.APP_NOTIFY_ID)
            .setContentTitle(notification.title)
            .setContentText(notification.description)
            .setLargeIcon(BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.ic_launcher
            ))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)

        val notificationManager = createNotificationChannel(context)
        notificationManager.notify(PushNotificationReceiver.NOTIFY_ID, builder.build())
    }
}

private fun createNotificationChannel(context: Context): NotificationManager {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from API 26; below that the builder's channel id is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The channel id is APP_NOTIFY_ID, matching the builder's channel id, while APP_CHANNEL_ID
        // is only the visible channel name; re-creating an existing channel does not duplicate it.
        val channel = NotificationChannel(PushNotificationReceiver.APP_NOTIFY_ID,
            PushNotificationReceiver.APP_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)
    }
    return notificationManager
}
