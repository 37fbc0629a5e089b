/*
 * Counts app launches, interstitial ads and VAST ads in the "CONVERSIONS" preferences and logs a
 * numbered Firebase Analytics event for the first five of each kind. Each counter starts at 1 when
 * its key is missing, is logged while it is at most its limit, and is then saved incremented. So
 * the events carry the suffixes _1 to _5 while the stored counter keeps growing. trackStart runs
 * the retention check before counting. That check records the first launch time and logs one event
 * per whole day since then, for days 1 to 5.
 */
package dalvitix.skins.mods.core

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import timber.log.Timber

object ConversionTracker {

    /**
     * Limits are inclusive: count 5 is still logged, while count 6 and later only increment the
     * stored counter.
     */
    private const val VAST_COUNT_LIMIT = 5
    private const val LAUNCH_COUNT_LIMIT = 5
    private const val RETENTION_COUNT_LIMIT = 5
    private const val INTERSTITIAL_COUNT_LIMIT = 5

    fun trackStart(context: Context) {
        checkRetention(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val count = prefs.getInt(PREF_KEY_START, 1)
        Timber.d("trackStart() $count; need: $LAUNCH_COUNT_LIMIT; event: tracking_launch_count_$count")
        if (count <= LAUNCH_COUNT_LIMIT) {
            Firebase.analytics.logEvent("tracking_launch_count_${count}", bundleOf("count" to count))
        }
        val newCount = count + 1
        prefs.edit().putInt(PREF_KEY_START, newCount).apply()
    }

    fun trackInterstitial(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val count = prefs.getInt(PREF_KEY_INTERSTITIAL, 1)
        Timber.d("trackInterstitial() $count; need: $INTERSTITIAL_COUNT_LIMIT; event: tracking_ad_interstitial_count_$count")
        if (count <= INTERSTITIAL_COUNT_LIMIT) {
            Firebase.analytics.logEvent(
                "tracking_ad_interstitial_count_${count}",
                bundleOf("count" to count)
            )
        }
        val newCount = count + 1
        prefs.edit().putInt(PREF_KEY_INTERSTITIAL, newCount).apply()
    }

    fun trackVast(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val count = prefs.getInt(PREF_KEY_VAST, 1)
        Timber.d("trackVast() $count; need: $VAST_COUNT_LIMIT; event: tracking_ad_vast_count_$count")
        if (count <= VAST_COUNT_LIMIT) {
            Firebase.analytics.logEvent("tracking_ad_vast_count_${count}", bundleOf("count" to count))
        }
        val newCount = count + 1
        prefs.edit().putInt(PREF_KEY_VAST, newCount).apply()
    }

    private fun checkRetention(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val firstTimestamp = prefs.getLong(PREF_KEY_FIRST_LAUNCH_TIMESTAMP, 0L)
        val currentTimestamp = System.currentTimeMillis()

        Timber.d("firstLaunchTimestamp: $firstTimestamp")
        // Zero means the key is missing, so the very first call only stores the current time and
        // logs no retention event.
        if (firstTimestamp == 0L) {
            prefs.edit().putLong(PREF_KEY_FIRST_LAUNCH_TIMESTAMP, currentTimestamp).apply()
        } else {
            val delta = currentTimestamp - firstTimestamp
            // Whole days since first launch, by integer division of milliseconds by 86,400,000; 50
            // hours gives 2, which leads to tracking_retention_2.
            val days = (delta / (1000 * 60 * 60 * 24)).toInt()
            val currentDayTimestamp = prefs.getLong(PREF_KEY_TIMESTAMP + "_$days", 0L)

            Timber.d("delta: $delta; days: $days; currentDayTimestamp: $currentDayTimestamp")
            // A per-day key such as daily_timestamp_2 lets each day fire at most once across
            // launches. Day 0 is skipped. Days past 5 still store their key, though trackRetention
            // logs nothing for them.
            if (currentDayTimestamp == 0L && days > 0) {
                trackRetention(days)
                prefs.edit().putLong(PREF_KEY_TIMESTAMP + "_$days", currentTimestamp).apply()
            }
        }
    }

    private fun trackRetention(day: Int) {
        Timber.d("trackRetention for day: $day")
        if (day <= RETENTION_COUNT_LIMIT) {
            Firebase.analytics.logEvent("tracking_retention_$day", bundleOf("day" to day))
        }
    }

    private const val PREFS_NAME = "CONVERSIONS"
    private const val PREF_KEY_TIMESTAMP = "daily_timestamp"
    private const val PREF_KEY_FIRST_LAUNCH_TIMESTAMP = "first_launch_timestamp"
    private const val PREF_KEY_START = "start_count"
    private const val PREF_KEY_VAST = "vast_count"
    private const val PREF_KEY_INTERSTITIAL = "interstitial_count"
}
