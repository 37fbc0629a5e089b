/*
 * Gates IronSource interstitial ads behind a click counter and the remote config, and runs the
 * caller's follow-up action either at once or after the ad closes or fails to show. initIronSource
 * must run first to register the listener, which reports load and impression events to analytics
 * and runs the stored action when the ad finishes. preloadAdFs requests an ad. tryShowFs counts
 * clicks and passes every second one to showAdFs. showAdFs records the activity's intent so the
 * opened callback can attribute the impression to a deeplink, push or user launch.
 */
package dalvitix.skins.mods.core.ads

import android.app.Activity
import android.content.Intent
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener
import dalvitix.skins.mods.api.ResponseApi
import dalvitix.skins.mods.core.ConversionTracker
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import timber.log.Timber

object AdsHandler {

    /**
     * Divisor applied to countClick; with 2, clicks 2, 4 and 6 reach showAdFs while odd clicks run
     * the action directly.
     */
    private const val INTERSTITIAL_LAUNCH_COUNT = 2

    /**
     * Pending follow-up, replaced on every tryShowFs or showAdFs call, so only the latest action
     * runs when the ad closes or fails to show.
     */
    private var currentAction: () -> Unit = {}
    /**
     * True while an interstitial is on screen, so showAdFs will not request a second one; cleared
     * on close.
     */
    private var isFullscreenShowing = false
    var listener: AdsReady? = null
    /**
     * Remote config. A null config or null ads section fails the explicit true check in showAdFs,
     * so no interstitial is shown, but it does not trigger the early returns that test for false.
     */
    var adsConfig: ResponseApi? = null
    /**
     * Intent of the activity that last called showAdFs, read later by onInterstitialAdOpened for
     * attribution.
     */
    private var currentIntent: Intent? = null

    private var countClick = 0

    fun initIronSource() {
        // Only an explicit false skips registration; a config that is still null registers the
        // listener anyway.
        if (adsConfig?.ads?.interstitial == false) return
        IronSource.setInterstitialListener(object : InterstitialListener {
            override fun onInterstitialAdReady() {
                // Called after an interstitial has been loaded
                Timber.d("Ad was loaded.")
                sendEvent("ad.interstitial.all.ready")
                trackEvent("ad.interstitial.all.ready")
                sendEvent("ad.impression.interstitial.ready")
                trackEvent("ad.impression.interstitial.ready")
            }

            // Invoked when the interstitial has failed to load
            override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
                Timber.d(error?.errorMessage)
                sendEvent("ad.interstitial.all.noads", "error", "${error?.errorMessage ?: ""}")
                trackEvent("ad.interstitial.all.noads", "error", "${error?.errorMessage ?: ""}")
                sendEvent("ad.impression.interstitial.noads", "error", "${error?.errorMessage ?: ""}")
                trackEvent("ad.impression.interstitial.noads", "error", "${error?.errorMessage ?: ""}")
            }

            // Invoked when Interstitial Ad is displayed to the screen
            override fun onInterstitialAdOpened() {
                isFullscreenShowing = true
                sendEvent("ad.impression.interstitial")
                trackEvent("ad.impression.interstitial")
                sendEvent("ad.interstitial.all")
                trackEvent("ad.interstitial.all")

                // Attribution order: an intent carrying a data URI counts as deeplink, then the
                // push-open action counts as push, and anything else counts as user.
                if (currentIntent?.data != null) {
                    sendEvent("ad.impression", "interstitial", "deeplink")
                    sendEvent("ad.impression", "interstitial_all", "deeplink")
                } else {
                    if ("com.yandex.metrica.push.action.OPEN" == currentIntent?.action) {
                        sendEvent("ad.impression", "interstitial", "push")
                        sendEvent("ad.impression", "interstitial_all", "push")
                    } else {
                        sendEvent("ad.impression", "interstitial", "user")
                        sendEvent("ad.impression", "interstitial_all", "user")
                    }
                }
            }

            // Invoked when the ad was closed and the user is about to return to the application.
            override fun onInterstitialAdClosed() {
                isFullscreenShowing = false
                Timber.d("Ad was dismissed.")
                // The user's action is deferred until the ad is dismissed, so navigation happens
                // only after the interstitial is gone.
                currentAction()
            }

            // Invoked when Interstitial Ad failed to show
            override fun onInterstitialAdShowFailed(error: IronSourceError?) {
                Timber.d("Ad failed to show.")
                // Runs the action even though no ad appeared, then requests a fresh load for the
                // next attempt.
                currentAction()
                preloadAdFs()
            }

            override fun onInterstitialAdShowSucceeded() {
            }

            // Invoked when the end user clicked on the interstitial ad.
            override fun onInterstitialAdClicked() {

            }
        })
    }

    fun tryShowFs(activity: Activity, action: () -> Unit) {
        currentAction = action
        // Ads explicitly disabled: the action runs at once and the click is not counted.
        if (adsConfig?.ads?.interstitial == false) {
            action()
            return
        }

        // Incremented before the check, so the first click gives 1 % 2 = 1 and runs the action,
        // and the second gives 2 % 2 = 0 and shows the ad.
        countClick++
        if (countClick % INTERSTITIAL_LAUNCH_COUNT == 0) {//every 2nd click shows an interstitial ad
            showAdFs(activity, action)
        } else {
            action()
        }
    }

    fun showAdFs(activity: Activity, action: () -> Unit) {
        // Stored before showing so the opened callback sees the right intent.
        currentIntent = activity.intent

        currentAction = action
        // Requires an explicit true in the config and no interstitial already on screen.
        if (!isFullscreenShowing && adsConfig?.ads?.interstitial == true) {
            ConversionTracker.trackInterstitial(activity.applicationContext)
            IronSource.showInterstitial()
        } else {
            Timber.d("The interstitial ad wasn't ready yet.")
            sendEvent("ad.interstitial.all.notready")
            trackEvent("ad.interstitial.all.notready")
            sendEvent("ad.impression.interstitial.notready")
            trackEvent("ad.impression.interstitial.notready")
            // No close callback will follow, so the action must run here or it would be lost.
            action()
        }
    }

    fun preloadAdFs() {
        // Skips loading only when interstitials are explicitly disabled.
        if (adsConfig?.ads?.interstitial == false) return
        IronSource.loadInterstitial()
    }
}
