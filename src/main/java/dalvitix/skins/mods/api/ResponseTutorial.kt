/*
 * Tutorial section; run is null when absent, so callers must pick a default.
 */
package dalvitix.skins.mods.api

data class ResponseTutorial(
    val run: Boolean?
)
