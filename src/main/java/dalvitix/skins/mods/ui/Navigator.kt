/*
 * Callbacks for item clicks and for the first item's laid-out position and size.
 */
package dalvitix.skins.mods.ui

interface Navigator<T> {
    fun onClick(item: T)
    fun onFirstItemInited(x: Float, y: Float, width: Int, height: Int)
}
