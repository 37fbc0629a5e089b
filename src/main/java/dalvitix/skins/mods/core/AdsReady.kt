/*
 * Declares a single no-argument callback, onAdsReady; AdsHandler holds one as listener.
 */
package dalvitix.skins.mods.core

interface AdsReady {
    fun onAdsReady()
}
