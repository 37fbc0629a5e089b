/*
 * Base RecyclerView holder whose second constructor inflates a layout resource against the parent,
 * leaving attachment to RecyclerView.
 */
package dalvitix.skins.mods.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    constructor(parent: ViewGroup, layout: Int): this(LayoutInflater.from(parent.context).inflate(layout, parent, false))
}
