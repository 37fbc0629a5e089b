/*
 * Discord flags and link; url is still null at runtime if the JSON omits it.
 */
package dalvitix.skins.mods.api

data class ResponseDiscord(
    val promo: Boolean?,
    val main_screen: Boolean?,
    val url: String
)
