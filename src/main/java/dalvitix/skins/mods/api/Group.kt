/*
 * Serializable value that holds a group's type, tags, two URLs and Content items.
 */
package dalvitix.skins.mods.api

import java.io.Serializable

data class Group(val type: Int,
                 val tags: Array<String>,
                 val url: String,
                 val prev_url: String,
                 val content: Array<Content>) : Serializable
