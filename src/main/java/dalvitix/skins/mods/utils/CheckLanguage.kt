/*
 * Adjusts views to the device language: shrinks text for a fixed set of locales and flips a banner
 * for right-to-left locales.
 */
package dalvitix.skins.mods.utils

import android.content.res.Resources
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * Read once when the file's top-level properties initialise, so a language change while the
 * process lives is not picked up.
 */
private val currentLanguage: Locale = ConfigurationCompat
    .getLocales(Resources.getSystem().configuration)[0]

fun changeTextSize(head: TextView, description: TextView) {
    // Locale equality needs both language and country to match, so plain "es" without a region
    // keeps the default sizes.
    if (currentLanguage == Locale.JAPAN ||
        currentLanguage == Locale.SIMPLIFIED_CHINESE ||
        currentLanguage == Locale.TRADITIONAL_CHINESE ||
        currentLanguage == Locale("es", "ES") ||
        currentLanguage == Locale("es", "MX")
    ) {
        head.textSize = 10f
        description.textSize = 9f
    }
}

fun mirrorBanner(banner: AppCompatImageView) {
    if (isRTL(Locale.getDefault())) {
        banner.rotationY = 180f
    }
}

fun isRTL(locale: Locale): Boolean {
    val directionality = Character.getDirectionality(locale.displayName[0])
    return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
            directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
}
