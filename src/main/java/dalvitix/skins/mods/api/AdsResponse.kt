/*
 * Gson-mapped ads flags; each nullable, so absent JSON keys stay null.
 */
package dalvitix.skins.mods.api

data class AdsResponse(
    val active: Boolean?,
    val discord_promo: Boolean?,
    val discord_main_screen: Boolean?
)
