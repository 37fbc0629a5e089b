/*
 * Shows the splash layout while the main API data loads, and hands the parsed result to the
 * injected request handler. startLoad builds a locale-specific Request whose Parsable wraps the
 * layout's progress bar in a SplashDownloadState and then parses the stream with ApiParser. The
 * state turns downloaded byte counts into percentages of the reported total, and these drive the
 * bar.
 */
package dalvitix.skins.mods.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import java.io.IOException
import java.io.InputStream

import dalvitix.skins.mods.R
import dalvitix.skins.mods.api.ApiParser
import dalvitix.skins.mods.api.NetworkUtil
import dalvitix.skins.mods.api.Parsable
import dalvitix.skins.mods.api.Request
import dalvitix.skins.mods.api.RequestHandler
import dalvitix.skins.mods.api.State
import dalvitix.skins.mods.api.address

import timber.log.Timber

class SplashFragment(private val requestHandler: RequestHandler<MainData>?) : Fragment() {

    /**
     * The framework recreates fragments through this no-argument constructor. With no handler,
     * onViewCreated finishes the activity instead of loading.
     */
    constructor() : this (null)

    private fun processDeepLink() {
        val intent = Intent(requireContext(), ItemActivity::class.java)
        intent.putExtra("item", 6)
        startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.splash_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(requestHandler == null) {
            activity?.finish()
            return
        }

        (activity as AppCompatActivity?)?.supportActionBar?.hide()

        startLoad(view)
    }

    private fun startLoad(view: View) {
        requestHandler?.let {
            // The request URL ends with the device locale's language code, such as en, as the
            // locale query parameter.
            NetworkUtil.load(
                Request(
                    address("https://m.skinsapi.example/mcmultiapp/api?locale=") +
                            resources.configuration.locale.language,
                    object : Parsable<MainData> {
                        override fun prepare(): State {
                            // The bar is found in the splash view passed into startLoad, so
                            // prepare depends on that view holding R.id.bar.
                            val bar = view.findViewById<MyProgressBar>(R.id.bar)
                            return SplashDownloadState(bar)
                        }

                        @Throws(IOException::class)
                        override fun parse(
                            stream: InputStream,
                            state: State,
                            fileName: String
                        ): MainData {
                            return ApiParser.parse(stream, state)
                        }
                    },
                    requestHandler
                )
            )
        }
    }

    /**
     * Receives the total size through setTotal and running byte counts through onLoad. setTotal
     * needs to run first so that percentages are computed against a non-zero total.
     */
    class SplashDownloadState(val bar: MyProgressBar) : State {

        private var hasContentLength = true
        private var total = 0L

        override fun onLoad(current: Long) {
            if(hasContentLength) {
                // post runs the update on the bar's UI thread, whichever thread reports progress.
                bar.post {
                    // Example: 512 of 1024 bytes gives 50, which reveals segments 0 to 4.
                    val percents = (100 * current / total).toInt()
                    Timber.d("Splash current: $current percents: $percents total: $total")
                    bar.setPercent(percents)
                }
            }
        }

        override fun setTotal(total: Long) {
            Timber.d("Splash total: $total")
            this.total = total
        }
    }
}
