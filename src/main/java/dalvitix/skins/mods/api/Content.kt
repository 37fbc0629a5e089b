/*
 * Serializable record of one parsed content item; only paid is mutable.
 */
package dalvitix.skins.mods.api

import java.io.Serializable

data class Content(
    val title: String,
    val description: String,
    val tags: Int,
    val seeds: String,
    val id: Int,
    var paid: Int,
    val like: Int
): Serializable
