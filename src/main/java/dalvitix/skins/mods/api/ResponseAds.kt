/*
 * Per-format ad flags from the config JSON; each flag is null when its key is absent.
 */
package dalvitix.skins.mods.api

data class ResponseAds(
    val app_open: Boolean?,
    val native: Boolean?,
    val interstitial: Boolean?,
    val banner: Boolean?,
    val rewarded_video: Boolean?
)
