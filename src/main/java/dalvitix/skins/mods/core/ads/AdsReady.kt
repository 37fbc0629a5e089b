/*
 * Callback that VideoAds fires whenever a rewarded video becomes available.
 */
package dalvitix.skins.mods.core.ads

interface AdsReady {
    fun onAdsReady()
}
