// Stand-in for the IronSource ad SDK, which is not served: an ad network is not rebuilt here. It never
// has an ad and says so through the listeners, as an ad network does with no fill, so every ad path
// of the app takes its "not ready" or "failed" branch and the user's action still happens.
package com.ironsource.mediationsdk

import android.app.Activity
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoListener

object IronSource {
    enum class AD_UNIT { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private val noFill = IronSourceError("No fill: this ad stand-in has no ads")
    private var interstitialListener: InterstitialListener? = null
    private var rewardedVideoListener: RewardedVideoListener? = null

    fun init(activity: Activity, appKey: String, vararg adUnits: AD_UNIT) {}

    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}

    fun setInterstitialListener(listener: InterstitialListener) {
        interstitialListener = listener
    }

    fun loadInterstitial() {
        interstitialListener?.onInterstitialAdLoadFailed(noFill)
    }

    fun showInterstitial() {
        interstitialListener?.onInterstitialAdShowFailed(noFill)
    }

    fun setRewardedVideoListener(listener: RewardedVideoListener) {
        rewardedVideoListener = listener
    }

    fun loadRewardedVideo() {
        rewardedVideoListener?.onRewardedVideoAvailabilityChanged(false)
    }

    fun showRewardedVideo() {
        rewardedVideoListener?.onRewardedVideoAdShowFailed(noFill)
    }

    fun createBanner(activity: Activity, size: ISBannerSize) = IronSourceBannerLayout(activity)

    fun loadBanner(banner: IronSourceBannerLayout) {
        banner.bannerListener?.onBannerAdLoadFailed(noFill)
    }

    fun destroyBanner(banner: IronSourceBannerLayout) {
        banner.bannerListener = null
    }
}
