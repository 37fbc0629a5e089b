/*
 * Wraps the array of Group values that the splash request's parser produces.
 */
package dalvitix.skins.mods.ui

import dalvitix.skins.mods.api.Group

data class MainData(val data: Array<Group>)
