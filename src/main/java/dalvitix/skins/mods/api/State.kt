package dalvitix.skins.mods.api

/**
 * The total comes from setTotal in bytes; progress is reported through onLoad.
 */
interface State {
    /**
     * set work - total bytes for load
     */
    fun setTotal(total: Long)

    fun onLoad(current: Long)
}
