package dalvitix.skins.mods.api

/**
 * A written server address, with its scheme and host taken from the "app.server" system property
 * when that is set (e.g. http://127.0.0.1:8080); unset, the written address stands.
 */
fun address(written: String): String =
    System.getProperty("app.server")?.let { written.replaceFirst(Regex("^https?://[^/]+"), it) } ?: written
