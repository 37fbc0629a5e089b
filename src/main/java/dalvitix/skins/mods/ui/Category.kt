/*
 * Seven category constants, with SEARCH first and then six content kinds in this order.
 */
package dalvitix.skins.mods.ui

enum class Category {
    SEARCH, SEEDS, ADDONS, MAPS, MODS, SKINS, TEXTURES
}
