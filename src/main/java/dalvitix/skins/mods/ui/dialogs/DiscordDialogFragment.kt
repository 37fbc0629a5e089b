/*
 * Shows a dialog promoting a Discord community. showDialog displays it only when the remote ads
 * config turns the promo on. onCreateView inflates the layout and strips the window frame, and
 * onViewCreated logs an open event, loads the banner and wires the close and follow buttons. Every
 * user action is reported twice, through sendEvent and trackEvent, with the same labels. Following
 * also stores a preference flag and opens the URL from the config.
 */
package dalvitix.skins.mods.ui.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import android.widget.Button
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import dalvitix.skins.mods.R
import dalvitix.skins.mods.core.ads.AdsHandler
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import dalvitix.skins.mods.utils.PreferencesManager

class DiscordDialogFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_discord_promo, container, false)
        // A DialogFragment has already created its dialog here, and requestFeature must run before
        // the view is set as the dialog's content.
        dialog?.run {
            window?.run {
                // A transparent window lets the layout's own background shape show instead of the
                // default dialog frame.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                requestFeature(Window.FEATURE_NO_TITLE)
            }
        }

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sendEvent("social", "discord", "open")
        trackEvent("social", "discord", "open")


        // Tying Glide to the fragment cancels the load when the fragment is destroyed.
        Glide.with(this)
            .load(R.drawable.discord)
            .into(requireView().findViewById<RoundedImageView>(R.id.imageViewBanner))



        requireView().findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            sendEvent("social", "discord", "click_close")
            trackEvent("social", "discord", "click_close")
            dismiss()

        }


        requireView().findViewById<Button>(R.id.buttonDownload).setOnClickListener {
            sendEvent("social", "discord", "click_follow")
            trackEvent("social", "discord", "click_follow")
            // The flag is saved before dismissing and launching, so it is recorded even if no app
            // can open the link.
            PreferencesManager.getInstance(requireContext()).putBoolean(PreferencesManager.PREF_DISCORD_CLICKED, true)
            dismiss()
            // dismiss commits its removal asynchronously, so the fragment is still attached when
            // startActivity runs.
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(
                    AdsHandler.adsConfig?.discord?.url
                )
            })


        }
    }

    companion object {
        fun showDialog(fragmentManager: FragmentManager) {
            val dialog = DiscordDialogFragment()
            // A missing config or missing discord section counts as disabled, so a null config
            // shows nothing.
            val discord = AdsHandler.adsConfig?.discord?.promo ?: false
            if (discord) {
                dialog.show(fragmentManager, "DiscordDialogFragment")
            }
        }
    }
}
