/*
 * Wraps IronSource rewarded video. initIronSource registers a listener that mirrors availability
 * into isAdReady, reports impression and play events, notifies AdsHandler.listener when a video
 * becomes available, and calls the stored AdsFinish when the reward is granted. preloadAdVideo
 * requests a load. showAdVideo plays only when a video is available and the config explicitly
 * enables rewarded video. Intents captured in both calls attribute the impression to a deeplink,
 * push or user launch.
 */
package dalvitix.skins.mods.core.ads

import android.app.Activity
import android.content.Intent
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.RewardedVideoListener
import dalvitix.skins.mods.core.ConversionTracker
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import timber.log.Timber

object VideoAds {
    /**
     * Set by showAdVideo and invoked only on reward, so a close without reward or a failed show
     * never calls it.
     */
    private var listenerFinish: AdsFinish? = null
    private var isAdReady = false
    private var currentIntent: Intent? = null
    var rewardedErrorCode = 0

    fun initIronSource() {
        // An explicit false skips registration; a null config still registers.
        if (AdsHandler.adsConfig?.ads?.rewarded_video == false) return
        IronSource.setRewardedVideoListener(object : RewardedVideoListener {
            override fun onRewardedVideoAdRewarded(placement: Placement?) {
                listenerFinish?.onAdsFinish()
            }

            override fun onRewardedVideoAdShowFailed(error: IronSourceError?) {
                sendEvent("ad.rv_play_fail", "id", "admob")
                trackEvent("ad.rv_play_fail", "id", "admob")
                Timber.d("Gotcha ad failed to show:  $error")
            }

            override fun onRewardedVideoAdOpened() {
                sendEvent("ad.impression.vast", "id", "admob")
                trackEvent("ad.impression.vast", "id", "admob")

                // Same attribution order as interstitials: data URI, then push-open action, then
                // user.
                if (currentIntent?.data != null) {
                    sendEvent("ad.impression", "vast", "deeplink")
                } else {
                    if ("com.yandex.metrica.push.action.OPEN" == currentIntent?.action) {
                        sendEvent("ad.impression", "vast", "push")
                    } else {
                        sendEvent("ad.impression", "vast", "user")
                    }
                }
            }

            override fun onRewardedVideoAdStarted() {

            }

            override fun onRewardedVideoAdClicked(placement: Placement?) {
            }

            override fun onRewardedVideoAdEnded() {
            }

            override fun onRewardedVideoAvailabilityChanged(availability: Boolean) {
                // Stores false as well as true, so showAdVideo refuses to play once availability
                // is lost.
                isAdReady = availability
                if (availability) {
                    Timber.d("Ad was loaded.")
                    sendEvent("ad.impression.vast.ready")
                    trackEvent("ad.impression.vast.ready")
                    // The ready listener is notified only on transitions to available.
                    AdsHandler.listener?.onAdsReady()
                }
            }

            override fun onRewardedVideoAdClosed() {
                sendEvent("ad.rv_play", "id", "admob")
                trackEvent("ad.rv_play", "id", "admob")
                Timber.d("Gotcha ad was dismissed")
            }
        })
    }

    fun preloadAdVideo(activity: Activity) {
        // Recorded before the config check, so the intent updates even when rewarded video is
        // disabled.
        currentIntent = activity.intent

        if (AdsHandler.adsConfig?.ads?.rewarded_video == false) return
        IronSource.loadRewardedVideo()
    }

    fun showAdVideo(activity: Activity, listener: AdsFinish) {
        currentIntent = activity.intent

        listenerFinish = listener
        // Both conditions are needed: for example, isAdReady true with a null config still falls
        // to the not-ready branch.
        if (isAdReady && AdsHandler.adsConfig?.ads?.rewarded_video == true) {
            ConversionTracker.trackVast(activity.applicationContext)
            IronSource.showRewardedVideo()
        } else {
            // The listener stays stored but is not called here, so the caller receives no
            // completion callback.
            sendEvent("ad.impression.vast.notready")
            trackEvent("ad.impression.vast.notready")
            Timber.d("The rewarded ad wasn't ready yet.")
        }
    }

    /**
     * Returns the cached availability flag rather than querying the SDK.
     */
    fun isAdReadyVideo(): Boolean {
        return isAdReady
    }
}
