/*
 * Callback that VideoAds calls when a rewarded video grants its reward.
 */
package dalvitix.skins.mods.core.ads

interface AdsFinish {
    fun onAdsFinish()
}
