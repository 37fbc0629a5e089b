/*
 * Holds the row items for a RecyclerView adapter; populate replaces the whole list and redraws
 * every row, and subclasses read rows through getItem.
 */
package dalvitix.skins.mods.ui

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<VH>() {

    private val items = mutableListOf<T>()

    fun populate(newItems: Array<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    protected fun getItem(position: Int): T {
        return items[position]
    }
}
