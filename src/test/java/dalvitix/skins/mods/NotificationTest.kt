/*
 * Robolectric tests of the daily reminder. Starting the app stores its start time and schedules an
 * alarm that broadcasts to PushNotificationReceiver at 19:00 local time. The receiver then posts a
 * notification or not depending on that stored time, and TimeChangeReceiver sets the alarm again
 * when the time zone changes. The alarm and notifications are read back through Robolectric
 * shadows of the system services.
 */
package dalvitix.skins.mods

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import dalvitix.skins.mods.utils.PreferencesManager
import dalvitix.skins.mods.utils.PushNotificationReceiver
import dalvitix.skins.mods.utils.TimeChangeReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val alarmManager get() = context.getSystemService(AlarmManager::class.java)

    /** The next alarm fires PushNotificationReceiver at 19:00. */
    private fun assertDailyAlarm() {
        // Reads the earliest alarm still set; its operation is the PendingIntent, which must be a
        // broadcast aimed at PushNotificationReceiver.
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent)
        assertEquals(PushNotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // Only the time of day in the device zone is compared, so the check holds whether the
        // alarm falls today or tomorrow.
        assertEquals(LocalTime.of(19, 0), Instant.ofEpochMilli(alarm.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalTime())
    }

    /**
     * Epoch millis for the given time on today's date in the device zone, e.g.
     * today(LocalTime.of(9, 0)) is this morning at 9:00.
     */
    private fun today(time: LocalTime) = LocalDate.now().atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun appStartRecordsItsTimeAndSchedulesTheDailyAlarm() {
        // Nothing in this test starts the app, so the time was written at app start before the
        // test body ran and must lie between zero and sixty seconds in the past.
        val start = PreferencesManager.getInstance(context).getLong(PreferencesManager.PREF_APPLICATION_START, 0)
        assertTrue(System.currentTimeMillis() - start in 0..60_000)
        assertDailyAlarm()
    }

    @Test
    fun receiverNotifiesUnlessTheAppWasStartedTodayBefore1231() {
        val prefs = newStart(prefCount = 2)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // 9:00 today is before 12:31, so the receiver stays silent; 12:32 below is after it and
        // gives one notification.
        prefs.putLong(PreferencesManager.PREF_APPLICATION_START, today(LocalTime.of(9, 0)))
        PushNotificationReceiver().onReceive(context, Intent())
        assertEquals(0, notifications.allNotifications.size)

        prefs.putLong(PreferencesManager.PREF_APPLICATION_START, today(LocalTime.of(12, 32)))
        PushNotificationReceiver().onReceive(context, Intent())
        assertEquals(1, notifications.allNotifications.size)

        // a later notification carries the flag stored by then
        prefs.putBoolean(PreferencesManager.PREF_PUSH_ON_CLICK_START_APP, true)
        // last() picks the newest notification; its content intent must carry startIntentWithPush
        // as true.
        PushNotificationReceiver().onReceive(context, Intent())
        assertTrue(shadowOf(notifications.allNotifications.last().contentIntent).savedIntent.getBooleanExtra("startIntentWithPush", false))
    }

    @Test
    fun aTimeOrZoneChangeReschedulesTheAlarmAndOtherActionsDoNot() {
        // The alarm from app start is cancelled first, so any alarm found afterwards was set by
        // the receiver; a date change sets none.
        alarmManager.cancel(shadowOf(alarmManager).nextScheduledAlarm!!.operation)
        TimeChangeReceiver().onReceive(context, Intent(Intent.ACTION_DATE_CHANGED))
        assertNull(shadowOf(alarmManager).nextScheduledAlarm)

        // A time zone change schedules it again for 19:00.
        TimeChangeReceiver().onReceive(context, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertDailyAlarm()
    }
}
