/*
 * Callbacks that receive a request's progress state, its parsed result, or a keyed error.
 */
package dalvitix.skins.mods.api

interface RequestHandler<in T> {

    fun onHead(state: State)
    fun onComplete(result: T)
    fun onError(key: String, error: Throwable?)

}
