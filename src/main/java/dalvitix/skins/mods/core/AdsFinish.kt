/*
 * Declares a single no-argument callback, onAdsFinish, for implementers to supply.
 */
package dalvitix.skins.mods.core

interface AdsFinish {
    fun onAdsFinish()
}
