package dalvitix.skins.mods

/**
 * Follows one download: its total size, the bytes read so far, then its file name or a failure.
 */
interface Listener {
    fun onHead(all: Long)
    fun onProgress(current: Long)
    fun onComplete(fileName: String)
    fun onError()
}
