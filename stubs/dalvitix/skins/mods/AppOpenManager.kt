// Stand-in for the app-open ad manager, an ad service that is not rebuilt here: it never holds an ad.
package dalvitix.skins.mods

class AppOpenManager {
    fun isAdAvailable(): Boolean = false
}
