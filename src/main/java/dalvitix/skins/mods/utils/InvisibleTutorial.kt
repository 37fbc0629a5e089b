/*
 * Hides the tutorial overlay, banner, both texts and the lopata animation view by setting them
 * GONE, so they also stop taking layout space.
 */
package dalvitix.skins.mods.utils

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieAnimationView
import dalvitix.skins.mods.ui.views.OverlayView

fun invisibleTutorial(
    overlay: OverlayView,
    imageBanner: AppCompatImageView,
    headText: TextView,
    descriptionText: TextView,
    lopata: LottieAnimationView
) {
    overlay.visibility = View.GONE
    imageBanner.visibility = View.GONE
    headText.visibility = View.GONE
    descriptionText.visibility = View.GONE
    lopata.visibility = View.GONE
    // Pausing keeps the hidden animation from running on.
    lopata.pauseAnimation()
}
