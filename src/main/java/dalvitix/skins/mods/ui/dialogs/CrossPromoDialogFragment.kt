/*
 * Shows a cross-promotion dialog for the first offer returned by CrossPromoService, passed to the
 * fragment as a Parcelable argument. showDialog fetches the offers and shows the dialog, and
 * onCreateView makes the window transparent and untitled. onViewCreated binds the offer's banner,
 * description and button text, and reports open, close and download events. A download click
 * records a preference flag and opens the offer's URL.
 */
package dalvitix.skins.mods.ui.dialogs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import dalvitix.skins.mods.R
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import dalvitix.skins.mods.utils.PreferencesManager

import timber.log.Timber

class CrossPromoDialogFragment : DialogFragment() {

    companion object {
        /**
         * Bundle key under which showDialog stores the offer and onViewCreated reads it back.
         */
        const val ARG_OFFER = "ARG_OFFER"

        fun showDialog(context: Context, fragmentManager: FragmentManager) {
            // Offers are fetched in a coroutine on the main dispatcher, so show runs on the main
            // thread, and only while the screen's state is not saved.
            GlobalScope.launch(Dispatchers.Main) {
                // Only the first offer is used; an empty list yields null and no dialog is shown.
                val offer = CrossPromoService.getOffers(context.applicationContext).firstOrNull()
                Timber.d("Gotcha offer: $offer")
                // Showing a dialog after the state is saved would throw, so in that case the offer
                // is dropped.
                offer?.takeIf { !fragmentManager.isStateSaved }?.let { of ->
                    CrossPromoDialogFragment().apply {
                        arguments = bundleOf(
                            ARG_OFFER to of
                        )
                    }.show(fragmentManager, "CrossPromoDialogFragment")
                }
                // This logs whether or not a dialog was shown.
                Timber.d("Gotcha cross-promo show!!!!!!!!!")

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_cross_promo_dialog, container, false)
        // The transparent background lets the layout's own shape show through, and no title bar is
        // drawn above it.
        dialog?.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("Gotcha ON VIEW CREATED CROSS - PROMO")

        // A missing argument leaves the dialog unbound, with no listeners set and no events sent.
        val offer = arguments?.getParcelable<CrossPromoService.Offer>(ARG_OFFER)
        // Each event goes to both sendEvent and trackEvent with the same category, offer name and
        // action.
        offer?.let { of ->
            sendEvent("cross", offer.analyticsName, "open")
            trackEvent("cross", offer.analyticsName, "open")

            Glide.with(this)
                .load(offer.bannerImage)
                .into(requireView().findViewById<RoundedImageView>(R.id.imageViewBanner))

            requireView().findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
                sendEvent("cross", of.analyticsName, "click_close")
                trackEvent("cross", of.analyticsName, "click_close")
                dismiss()
            }

            requireView().findViewById<AppCompatTextView>(R.id.textViewDescription).text =
                offer.bannerDescription


            requireView().findViewById<Button>(R.id.buttonDownload).apply {
                text = offer.buttonText
                setOnClickListener {
                    sendEvent("cross", of.analyticsName, "click_download")
                    trackEvent("cross", of.analyticsName, "click_download")

                    // The flag is written before leaving, and it records that a promoted download
                    // was clicked.
                    PreferencesManager.getInstance(requireContext())
                        .putBoolean(PreferencesManager.PREF_CROSS_PROMO_CLICKED, true)

                    // The dialog is dismissed before the ACTION_VIEW intent starts, and that
                    // intent opens buttonUrl in whichever app handles it.
                    dismiss()
                    startActivity(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(of.buttonUrl)
                    })
                }
            }
        }
    }
}
