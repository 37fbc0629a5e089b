package dalvitix.skins.mods

import android.app.Application

import dalvitix.skins.mods.core.FileManager
import dalvitix.skins.mods.utils.PreferencesManager
import dalvitix.skins.mods.utils.TimeChangeReceiver

import timber.log.Timber

class MyApp : Application() {

    /**
     * Open while the splash waits, so an app-open ad may be shown then.
     */
    var canShowStartAds = false
    var appOpenManager: AppOpenManager? = null

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        FileManager.init(this)
        DownloadListStates.init(this)
        appOpenManager = AppOpenManager()

        // PushNotificationReceiver posts nothing on a day the app was started before 12:31.
        PreferencesManager.getInstance(this)
            .putLong(PreferencesManager.PREF_APPLICATION_START, System.currentTimeMillis())
        TimeChangeReceiver.scheduleNotification(this)
    }
}

/**
 * Reports an unexpected error to the log; the caller goes on.
 */
fun fail(error: Throwable) {
    Timber.e(error)
}
