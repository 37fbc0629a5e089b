/*
 * Contract for parsing a stream into T, with the State from prepare() reporting progress.
 */
package dalvitix.skins.mods.api

import java.io.IOException
import java.io.InputStream

interface Parsable<T> {
    @Throws(IOException::class)
    fun parse(stream: InputStream,
              state: State,
              fileName: String): T

    fun prepare(): State
}
