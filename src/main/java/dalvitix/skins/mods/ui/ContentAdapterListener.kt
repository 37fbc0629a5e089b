/*
 * Host hooks: item clicks paired with their group, and an optional root view.
 */
package dalvitix.skins.mods.ui

import android.view.View

import dalvitix.skins.mods.api.Content
import dalvitix.skins.mods.api.Group

interface ContentAdapterListener {
    fun onClick(item: Content, data: Group)

    fun getView() : View?
}
