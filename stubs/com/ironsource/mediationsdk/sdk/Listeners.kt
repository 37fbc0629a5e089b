// Stand-in for the IronSource ad SDK's listener interfaces (see com/ironsource/mediationsdk/IronSource.kt).
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement

interface InterstitialListener {
    fun onInterstitialAdReady()
    fun onInterstitialAdLoadFailed(error: IronSourceError?)
    fun onInterstitialAdOpened()
    fun onInterstitialAdClosed()
    fun onInterstitialAdShowFailed(error: IronSourceError?)
    fun onInterstitialAdShowSucceeded()
    fun onInterstitialAdClicked()
}

interface RewardedVideoListener {
    fun onRewardedVideoAdRewarded(placement: Placement?)
    fun onRewardedVideoAdShowFailed(error: IronSourceError?)
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoAdStarted()
    fun onRewardedVideoAdClicked(placement: Placement?)
    fun onRewardedVideoAdEnded()
    fun onRewardedVideoAvailabilityChanged(availability: Boolean)
    fun onRewardedVideoAdClosed()
}

interface BannerListener {
    fun onBannerAdLoaded()
    fun onBannerAdLoadFailed(error: IronSourceError?)
    fun onBannerAdClicked()
    fun onBannerAdScreenPresented()
    fun onBannerAdScreenDismissed()
    fun onBannerAdLeftApplication()
}
