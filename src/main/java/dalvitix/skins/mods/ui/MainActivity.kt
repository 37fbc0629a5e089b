/*
 * The activity hosts one fragment container and runs the app's start flow, ads and search around
 * it. onCreate initializes the IronSource ad units and builds a RequestHandler that SplashFragment
 * reports to. An error shows a retry dialog that adds a new splash with the same handler. On
 * completion the ads config is fetched, there may be a five-second wait, and MainFragment replaces
 * the splash. The config is stored in AdsHandler.adsConfig, which the menu, the banner and the
 * back-press gate read later, and GroupFragment receives the submitted search queries.
 */
package dalvitix.skins.mods.ui

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dalvitix.skins.mods.MyApp
import dalvitix.skins.mods.R
import dalvitix.skins.mods.api.NewApiService
import dalvitix.skins.mods.api.RequestHandler
import dalvitix.skins.mods.api.State
import dalvitix.skins.mods.core.ConversionTracker
import dalvitix.skins.mods.core.ads.AdsHandler
import dalvitix.skins.mods.core.ads.VideoAds
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import dalvitix.skins.mods.fail
import dalvitix.skins.mods.ui.dialogs.DiscordDialogFragment
import dalvitix.skins.mods.utils.PreferencesManager
import timber.log.Timber

class MainActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    private val appKey: String = "YOUR_IRONSOURCE_APP_KEY"

    /**
     * Kept so that the retry button in onError can hand this same handler to a new SplashFragment.
     * It is lateinit and assigned in onCreate before the first splash is added.
     */
    private lateinit var handler: RequestHandler<MainData>//for re run

    /**
     * Counts search-icon taps for this activity instance only. It is not saved, so it starts again
     * at 0 when the activity is recreated.
     */
    private var searchMenuClickedCount = 0
    /**
     * Assigned in onCreateOptionsMenu and null until the menu first exists, which is why
     * onQueryTextSubmit reaches it through safe calls.
     */
    var menu: Menu? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.search -> {
                onSearchClicked()
                true
            }
            R.id.icon_discord -> {
                // Each analytics event goes to both sendEvent and trackEvent, a pairing that
                // repeats throughout this activity.
                sendEvent("social", "discord", "menu_icon_click")
                trackEvent("social", "discord", "menu_icon_click")
                DiscordDialogFragment.showDialog(supportFragmentManager)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onSearchClicked() {
        Timber.d("onSearchClicked()")
        searchMenuClickedCount++
        // interstitial on every third search click
        if (searchMenuClickedCount % 3 == 0) {
            // The interstitial shows on taps 3, 6, 9 and so on; taps 1 and 2 do nothing. The
            // lambda runs after the ad and tags the impression by how the activity was launched.
            AdsHandler.showAdFs(this) {
                Timber.d("onSearchClicked() ad showed!")
                sendEvent("ad.interstitial.search")
                sendEvent("ad.interstitial.all")
                trackEvent("ad.interstitial.search")
                trackEvent("ad.interstitial.all")
                // The data check comes first, so an intent that has both a data URI and the
                // push-open action is counted as a deeplink.
                if (intent.data != null) {
                    sendEvent("ad.impression", "search", "deeplink")
                    sendEvent("ad.impression", "interstitial_all", "deeplink")
                } else if ("com.yandex.metrica.push.action.OPEN" == intent.action) {
                    sendEvent("ad.impression", "search", "push")
                    sendEvent("ad.impression", "interstitial_all", "push")
                } else { // user
                    sendEvent("ad.impression", "search", "user")
                    sendEvent("ad.impression", "interstitial_all", "user")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val preferences = PreferencesManager.getInstance(this)
        // The stored count defaults to 0 when it was never written, and it decides below whether
        // the Discord icon shows.
        val prefCount = preferences.getInt(PreferencesManager.PREF_COUNT, 0)

        this.menu = menu
        menuInflater.inflate(R.menu.main_menu, menu)
        val searchItem = menu.findItem(R.id.search)
        val discordIconItem = menu.findItem(R.id.icon_discord)
        // The non-null assertion throws if the menu is built while the container holds no
        // fragment.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment)!!

        Timber.e(currentFragment::class.toString())

        // This is an exact class match, so any other fragment, such as the splash, matches no
        // branch and both items keep the visibility set in the menu XML.
        when (currentFragment::class) {
            MainFragment::class -> {
                searchItem.isVisible = false
                val discord = AdsHandler.adsConfig?.discord?.main_screen ?: false
                // A null config counts as false. For example, count 2 with no config hides the
                // icon, while count 5 shows it whatever the config says.
                discordIconItem.isVisible = discord || prefCount in 3..8 //discord
            }
            GroupFragment::class -> {
                discordIconItem.isVisible = false
                searchItem.isVisible = true
            }
        }

        (searchItem.actionView as SearchView).apply {
            maxWidth = Integer.MAX_VALUE
            setOnQueryTextListener(this@MainActivity)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ConversionTracker.trackStart(applicationContext)

        //inter init
        IronSource.init(
            this,
            appKey,
            IronSource.AD_UNIT.OFFERWALL,
            IronSource.AD_UNIT.INTERSTITIAL,
            IronSource.AD_UNIT.REWARDED_VIDEO,
            IronSource.AD_UNIT.BANNER
        )
        // These setups and the interstitial preload run after IronSource.init has been called with
        // all four ad units.
        AdsHandler.initIronSource()
        VideoAds.initIronSource()
        AdsHandler.preloadAdFs()

        // SplashFragment reports its outcome through this object; the state passed to onHead is
        // ignored.
        handler = object : RequestHandler<MainData> {

            override fun onHead(state: State) {
            }

            override fun onError(key: String, error: Throwable?) {
                Timber.d("Gotcha onError")
                val stackTrace: String = Log.getStackTraceString(error)
                // The full stack trace is sent as the event value, keyed by the failing request's
                // key.
                sendEvent("splash_error", key, stackTrace)
                trackEvent("splash_error", key, stackTrace)
                val activity = this@MainActivity
                // The dialog is built on the UI thread and skipped while the activity is
                // finishing, so no dialog is attached to a closing window.
                activity.runOnUiThread {
                    if (activity.isFinishing) return@runOnUiThread
                    try {
                        // The dialog cannot be cancelled, so its button is the only way out. The
                        // button adds a new splash on top of whatever is in the container (add,
                        // not replace) and rebuilds the menu.
                        val dialog: AlertDialog =
                            AlertDialog.Builder(activity)
                                .setMessage(R.string.text_check_internet)
                                .setNegativeButton(
                                    R.string.text_ok
                                ) { _: DialogInterface?, _: Int ->
                                    //on click retry
                                    sendEvent("splash", "action", "retry")
                                    trackEvent("splash", "action", "retry")
                                    val fragmentManager: FragmentManager =
                                        activity.supportFragmentManager
                                    fragmentManager.beginTransaction()
                                        .add(R.id.fragment, SplashFragment(activity.handler))
                                        .commit()
                                    activity.invalidateOptionsMenu()
                                }
                                .setCancelable(false)
                                .show()
                        // getButton returns the button only after show(), so the colour is set
                        // once the dialog is displayed.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(Color.parseColor("#00C853"))
                    } catch (t: Throwable) {
                        // Any exception thrown while building or showing the dialog is passed to
                        // fail.
                        fail(t)
                    }
                }
            }

            override fun onComplete(result: MainData) {
                Timber.d("Gotcha onComplete")
                sendEvent("splash", "action", "end")
                trackEvent("splash", "action", "end")

                // The config fetch finishes before the app-open flag and AdsHandler.adsConfig are
                // set, so later readers see the new config.
                GlobalScope.launch(Dispatchers.Main) {// async block
                    val app: MyApp = this@MainActivity.application as MyApp
                    val adsConfig = NewApiService.getAdsConfig()
                    // This flag is opened here and forced back to false below after the optional
                    // wait, so app-open ads are allowed only during this block.
                    app.canShowStartAds = adsConfig?.ads?.app_open ?: false //new api app_open
                    AdsHandler.adsConfig = adsConfig

                    Timber.d("NewApi: app_open (${adsConfig?.ads?.app_open})")

                    Timber.d("Gotcha showFullscreenWithAction do some action..delay")
                    // The wait happens only on an explicit false. With a null appOpenManager and a
                    // null config both comparisons are null == false, which is false, so the main
                    // screen opens at once.
                    if (app.appOpenManager?.isAdAvailable() == false || adsConfig?.ads?.app_open == false) {
                        Timber.d("Gotcha isAdAvailable == false")
                        withContext(Dispatchers.IO) {
                            delay(5000) // wait before opening the main screen
                        }
                    }
                    app.canShowStartAds = false

                    // A banner is loaded here only when app_open is true; onResume also calls
                    // loadBannerAd on its own.
                    if (adsConfig?.ads?.app_open == true) { //fs ad
                        loadBannerAd()
                    }
                    // replace removes every fragment in the container, including any splashes
                    // stacked by retries. commitAllowingStateLoss lets this still commit if the
                    // coroutine ends after the state was saved.
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment, MainFragment(result), "MainFragment")
                        .commitAllowingStateLoss()
                }
            }
        }
        sendEvent("splash", "action", "start")
        trackEvent("splash", "action", "start")
        // When savedInstanceState exists, the fragment manager brings back the earlier fragments,
        // so adding a splash would stack a second one.
        val fragmentManager: FragmentManager = supportFragmentManager
        //add splash, unless the fragments were restored
        if (savedInstanceState == null) fragmentManager.beginTransaction()
            .add(R.id.fragment, SplashFragment(handler))
            .commit()
    }

    /**
     * This is called from onResume and from onComplete, so it can run many times, and each run
     * fetches the config again.
     */
    internal fun loadBannerAd() {
        GlobalScope.launch(Dispatchers.Main) { // async block
            val adsConfig = NewApiService.getAdsConfig()
            val disableTutorial = PreferencesManager.getInstance(this@MainActivity)
                .getBoolean(
                    PreferencesManager.PREF_ON_BOARDING_COMPLETED,
                    false
                )
            val prefCounts = PreferencesManager.getInstance(this@MainActivity)
                .getInt(
                    PreferencesManager.PREF_COUNT,
                    0
                )

            Timber.d("Gotcha loadBannerInvisible...")

            // An explicit false hides the container. A null config matches neither check, so
            // nothing is hidden or loaded.
            if (adsConfig?.ads?.banner == false) {
                val bannerContainer: FrameLayout = findViewById(R.id.bannerContainer)
                bannerContainer.visibility = android.view.View.GONE
            }

            if (adsConfig?.ads?.banner == true) {
                Timber.d("NewApi: ads.banner (${adsConfig.ads.banner})")

                // This is the same gate as onBackPressed. For example, count 9 with onboarding not
                // completed and tutorial.run true loads no banner, while count 4 loads one
                // whatever the other values are.
                if ((disableTutorial || (AdsHandler.adsConfig?.tutorial?.run == false)) || (prefCounts >= 2 && prefCounts < 9)) {
                    Timber.d("Gotcha loadBannerShow...")
                    // Create banner
                    val banner: IronSourceBannerLayout = IronSource.createBanner(
                        this@MainActivity,
                        ISBannerSize.BANNER
                    )
                    banner.bannerListener = object : BannerListener {
                        override fun onBannerAdLoaded() {
                            Timber.d("onBannerAdLoaded")
                            sendEvent("ad.loaded.mma")
                        }

                        override fun onBannerAdLoadFailed(error: IronSourceError?) {
                            Timber.d("onBannerAdLoadFailed " + error?.errorMessage)
                        }

                        override fun onBannerAdClicked() {
                            Timber.d("onBannerAdClicked")
                            sendEvent("ad.click.mma")
                        }

                        override fun onBannerAdScreenPresented() {
                            Timber.d("onBannerAdScreenPresented")
                        }

                        override fun onBannerAdScreenDismissed() {
                            Timber.d("onBannerAdScreenDismissed")
                        }

                        override fun onBannerAdLeftApplication() {
                            Timber.d("onBannerAdLeftApplication")
                        }
                    }

                    // The banner spans the container's width and takes its own height.
                    val layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )

                    // Add the banner to your container
                    val container: FrameLayout = findViewById(R.id.bannerContainer)
                    // The banner of an earlier call is destroyed and removed, so one stays.
                    (container.getChildAt(0) as? IronSourceBannerLayout)?.let { IronSource.destroyBanner(it) }
                    container.removeAllViews()
                    // The new banner is now the only child at index 0, which is the child the next
                    // call checks and destroys.
                    container.addView(banner, 0, layoutParams)
                    // Loading starts only after the banner is attached to the container.
                    IronSource.loadBanner(banner)
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment) ?: return false

        if (currentFragment::class == GroupFragment::class) {
            val fragment = currentFragment as GroupFragment
            // In search mode, the up button clears the query and restores the title from
            // Category.values() indexed by data.type. It then returns false without going back.
            if (fragment.isSearchMode) {
                fragment.dropQuery()

                if (fragment.data != null) {
                    if (getSupportActionBar() != null) {
                        supportActionBar!!.title =
                            Category.values()[fragment.data!!.type].name
                    }
                }
                return false
            } else {
                // Leaving GroupFragment resets the action bar to the app name and hides the up
                // arrow before going back.
                if (getSupportActionBar() != null) {
                    supportActionBar!!.setDisplayShowHomeEnabled(false)
                    supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                    supportActionBar!!.title =
                        getString(R.string.app_name)
                }
            }
        }
        // This goes through this class's onBackPressed, so the gate there can turn it into a
        // no-op.
        onBackPressed()
        // The menu is rebuilt after one second, using whichever fragment is current by then.
        Handler(Looper.getMainLooper()).postDelayed(
            { invalidateOptionsMenu() },
            1000
        )
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        if (query == null) return false
        // The query is lowercased with the default locale for analytics and for GroupFragment, but
        // the title below shows the query as typed.
        val lQuery: String = query.lowercase(Locale.getDefault())
        sendEvent("search", "query", lQuery)
        trackEvent("search", "query", lQuery)

        val currentFragment =
            supportFragmentManager.findFragmentById(R.id.fragment)
        if (currentFragment != null && currentFragment::class == GroupFragment::class) {
            val fragment = currentFragment as GroupFragment
            fragment.setQuery(lQuery)

            // The search view collapses once the query has been applied.
            menu?.findItem(R.id.search)?.collapseActionView()
            if (getSupportActionBar() != null) {
                supportActionBar!!.title = query
            }
        }

        // The submission counts as handled even when no GroupFragment is showing and the query
        // went nowhere.
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Typing does nothing here; searches run only when the query is submitted.
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Timber.d("Gotcha onSaveInstanceState")
    }

    override fun onPause() {
        super.onPause()
        // IronSource is told about each pause and resume of this activity.
        IronSource.onPause(this)
    }

    override fun onResume() {
        super.onResume()

        IronSource.onResume(this)
        // The banner is reloaded on every resume, including the first resume after onCreate.
        loadBannerAd()
    }

    override fun onBackPressed() {
        val preferences = PreferencesManager.getInstance(this)
        val prefDisableTutorial = preferences.getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        val prefCounts = PreferencesManager.getInstance(this).getInt(PreferencesManager.PREF_COUNT, 0)

        // A back press is ignored unless onboarding is completed, tutorial.run is explicitly
        // false, or the count is between 2 and 8. For example, with count 0 and a null config the
        // press is dropped.
        if (prefDisableTutorial || (AdsHandler.adsConfig?.tutorial?.run == false) || (prefCounts >= 2 && prefCounts < 9)) {
            super.onBackPressed()
        }
    }
}
