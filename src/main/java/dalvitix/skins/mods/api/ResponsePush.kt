/*
 * Push config section; local is null when the JSON key is absent.
 */
package dalvitix.skins.mods.api

data class ResponsePush(
    val local: Boolean?
)
