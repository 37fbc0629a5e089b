/*
 * Bundles a URL with its parser and result handler; the method defaults to GET.
 */
package dalvitix.skins.mods.api

data class Request<T>(val url: String,
                      val factory: Parsable<T>,
                      val handler: RequestHandler<T>,
                      val method: String = "GET")
