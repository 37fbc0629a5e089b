/*
 * Wraps one private SharedPreferences file behind a process-wide instance, with typed put and get
 * pairs for Int, Boolean and Long and key constants shared by callers such as the notification
 * receivers.
 */
package dalvitix.skins.mods.utils

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager private constructor(
    context: Context
) {

    private val preferences: SharedPreferences
    = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    companion object {

        const val PREF_COUNT = "prefCount"
        const val PREF_TUTORIAL_STEP = "prefTutorialStep"
        const val PREF_PUSH_COUNT = "prefPushCount"
        const val PREF_APPLICATION_START = "prefApplicationStart"
        const val PREF_DISCORD_CLICKED = "prefDiscordClicked"
        const val PREF_CROSS_PROMO_CLICKED = "prefCrossPromoClicked"
        const val PREF_PUSH_ON_CLICK_START_APP = "prefPushOnClickStartApp"
        const val PREF_RATING_CLICKED = "prefRatingClicked"
        const val PREF_ON_BOARDING_COMPLETED = "prefDisableTutorial"

        // Created lazily on first call without locking, so it keeps the preferences of whichever
        // context came first; later context arguments are ignored.
        private var ourInstance: PreferencesManager? = null
        fun getInstance(context: Context): PreferencesManager {
            if (ourInstance == null) {
                ourInstance = PreferencesManager(context)
            }
            return ourInstance!!
        }
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so a get right after
     * sees the new value.
     */
    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    /**
     * defValue is returned when the key was never written.
     */
    fun getInt(key: String, defValue: Int): Int {
        return preferences.getInt(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    fun getLong(key: String, defValue: Long): Long {
        return preferences.getLong(key, defValue)
    }
}
