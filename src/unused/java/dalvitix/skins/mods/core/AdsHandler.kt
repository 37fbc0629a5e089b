/*
 * Shows an interstitial from the Google Mobile Ads SDK on every second call to tryShowFs, and
 * otherwise runs the caller's action right away. showAdFs attaches a full-screen callback and then
 * shows the ad held in singleton state. After dismissal or a failure to show, that callback runs
 * the action and calls preloadAdFs. If no ad is held, the action runs at once. preloadAdFs must
 * succeed once before any ad can appear.
 */
package dalvitix.skins.mods.core

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import dalvitix.skins.mods.R

import timber.log.Timber

object AdsHandler {
    
    /**
     * Holds at most one loaded ad and is cleared when it shows, so each ad is displayed once.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var isFullscreenShowing = false
    var listener: AdsReady? = null

    private var countClick = 0

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * With 2, calls 1, 3 and 5 run the action directly, and calls 2, 4 and 6 try an ad.
     */
    private const val INTERSTITIAL_LAUNCH_COUNT = 2

    /**
     * First call: countClick is 1 and 1 % 2 is 1, so the action runs. Second call: 2 % 2 is 0, so
     * showAdFs runs.
     */
    fun tryShowFs(activity: Activity, action: () -> Unit) {
        countClick++
        if (countClick % INTERSTITIAL_LAUNCH_COUNT == 0) {
            showAdFs(activity, action)
        } else {
            action.invoke()
        }
    }

    fun showAdFs(activity: Activity, action: () -> Unit) {
        // Run the action after the ad closes or fails, then load the next one
        mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                isFullscreenShowing = false
                Timber.d("Ad was dismissed.")
                action()
                // The ad was nulled on showing, so the next ad must be loaded here.
                preloadAdFs(activity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                Timber.d("Ad failed to show.")
                action()
                preloadAdFs(activity)
            }

            override fun onAdShowedFullScreenContent() {
                isFullscreenShowing = true
                sendEvent("ad.impression.interstitial")
                sendEvent("ad.interstitial.all")
                Timber.d("Ad showed fullscreen content.")
                // Called when fullscreen content is shown.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                mInterstitialAd = null
            }
        }
        // Begin handle show ad
        if (mInterstitialAd != null && !isFullscreenShowing) {
            ConversionTracker.trackInterstitial(activity.applicationContext)
            // The callback set above is the only route for dismissal and failure to reach the
            // action.
            mInterstitialAd?.show(activity)
        } else {
            Timber.d("The interstitial ad wasn't ready yet.")
            sendEvent("ad.interstitial.all.notready")
            sendEvent("ad.impression.interstitial.notready")
            // No ad is held or one is on screen, so the action runs now and this branch starts no
            // load.
            action()
        }
    }

    /**
     * Loads asynchronously using the ad unit id from string resources, and the callback replaces
     * or clears mInterstitialAd.
     */
    fun preloadAdFs(activity: Activity) {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            activity,
            activity.getString(R.string.admob_fullscreen_id),
            adRequest,
            object: InterstitialAdLoadCallback() {

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Timber.d(adError.message)
                    sendEvent("ad.interstitial.all.noads", "error", adError.message)
                    sendEvent("ad.impression.interstitial.noads", "error", adError.message)
                    // Once cleared, the next showAdFs call takes the not-ready path.
                    mInterstitialAd = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    Timber.d("Ad was loaded.")
                    sendEvent("ad.interstitial.all.ready")
                    sendEvent("ad.impression.interstitial.ready")
                    mInterstitialAd = ad
                }
            }
        )

    }

}
