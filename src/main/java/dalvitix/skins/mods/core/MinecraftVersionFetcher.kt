package dalvitix.skins.mods.core

import android.content.Context
import android.content.pm.PackageManager

/**
 * The version name of the installed game, or null when it is not installed.
 */
class MinecraftVersionFetcher {
    fun getVersion(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo("com.mojang.minecraftpe", 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
