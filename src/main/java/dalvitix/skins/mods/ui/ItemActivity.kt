/*
 * Shows one downloadable content item: it loads the preview with Picasso, fills in rating, likes
 * and description, reads the file size with a HEAD request, and runs a single download button
 * through idle, progress, retry, rewarded-video and open states. The inner ShowProgressState owns
 * the button and progress bar and registers a Listener with DownloadListStates, keyed by the
 * item's url. onStop detaches that listener, and onResume rebinds the views and re-attaches it if
 * a download was running. On first launch a tutorial overlay cuts a hole around the download
 * button and blocks scrolling and back navigation until the open step completes. Whether it shows
 * depends on onboarding preferences, the app-open counter and the remote ads config.
 */
package dalvitix.skins.mods.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.button.MaterialButton
import com.ironsource.mediationsdk.IronSource
import com.squareup.picasso.Picasso

import java.io.InputStream

import kotlinx.android.synthetic.main.activity_item.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import dalvitix.skins.mods.DownloadListStates
import dalvitix.skins.mods.Listener
import dalvitix.skins.mods.R
import dalvitix.skins.mods.api.Content
import dalvitix.skins.mods.api.Group
import dalvitix.skins.mods.api.NetworkUtil
import dalvitix.skins.mods.api.Parsable
import dalvitix.skins.mods.api.Request
import dalvitix.skins.mods.api.RequestHandler
import dalvitix.skins.mods.api.State
import dalvitix.skins.mods.core.FileManager
import dalvitix.skins.mods.core.UiUtils
import dalvitix.skins.mods.core.UiUtils.setText
import dalvitix.skins.mods.core.ads.AdsFinish
import dalvitix.skins.mods.core.ads.AdsHandler
import dalvitix.skins.mods.core.ads.AdsReady
import dalvitix.skins.mods.core.ads.VideoAds
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import dalvitix.skins.mods.fail
import dalvitix.skins.mods.utils.PreferencesManager
import dalvitix.skins.mods.utils.changeTextSize
import dalvitix.skins.mods.utils.invisibleTutorial
import dalvitix.skins.mods.utils.mirrorBanner

import timber.log.Timber

/**
 * Implements ContentAdapterListener so that the related-items grid built in initTryOthersList
 * sends its clicks back to onClick.
 */
class ItemActivity : AppCompatActivity(), ContentAdapterListener {

    /**
     * Assigned only in the branch of onCreate where all three extras are present. onResume and
     * onRequestPermissionsResult both use it.
     */
    private lateinit var showProgressState: ShowProgressState

    /**
     * The link extra with "%d" replaced by the item id. It is the key for FileManager and for
     * every DownloadListStates call.
     */
    private lateinit var url: String
    /**
     * When non-empty, the button copies this text to the clipboard instead of downloading.
     */
    private lateinit var seed: String
    /**
     * The name of a Category constant, chosen by the int "category" extra. It is compared against
     * Category.ADDONS.name.
     */
    private lateinit var category: String
    private lateinit var id: String
    /**
     * The file name reported by the HEAD request's parse callback. While null, startDownload skips
     * its already-on-disk check.
     */
    private var name: String? = null

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The same request code that checkPermission passes. The permission is read again with
        // checkSelfPermission instead of from grantResults.
        if (requestCode == 1234) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                showProgressState.startDownload()
                sendEvent("permission.granted")
                trackEvent("permission.granted")
            } else {
                Toast.makeText(this, R.string.text_permissons_deny, Toast.LENGTH_LONG).show()
                sendEvent("permission.denied")
                trackEvent("permission.denied")
            }
        }
    }

    /**
     * Returns true when a download may start now. It returns false after it has asked for the
     * permission, and in that case the download resumes from onRequestPermissionsResult. From Q
     * onward it always returns true.
     */
    fun checkPermission(): Boolean {
        //in 10 android permission for write require only before api 29
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            return true
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        )
            return true
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            1234
        )
        return false
    }

    /**
     * Looks up the platform dimen by name and falls back to 0 when the identifier is not found.
     * The result is subtracted from the window y coordinates when the overlay hole is drawn.
     */
    private fun getStatusBarHeight(): Int {
        val statusBarHeightId: Int = getResources().getIdentifier(
            "status_bar_height", "dimen",
            "android"
        )
        return if (statusBarHeightId > 0) getResources().getDimensionPixelSize(statusBarHeightId) else 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)

        //get ui view tutorial
        val headTutorialBanner = findViewById<TextView>(R.id.headTutorialBanner)
        val descriptionTutorialBanner = findViewById<TextView>(R.id.descriptionTutorialBanner)
        changeTextSize(headTutorialBanner, descriptionTutorialBanner)
        val arrowFingerBanner = findViewById<AppCompatImageView>(R.id.tutorialBanner)
        mirrorBanner(arrowFingerBanner)

        //Tutorial
        val disableTutorial = PreferencesManager.getInstance(this)
            .getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)

        // Defaults to step 1. A click on the download button moves step 3 to step 4, and step 4
        // drives the open-state events in setOpenState.
        val currentTutorialStep = PreferencesManager.getInstance(this)
            .getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1)

        // A count of 1 shows the overlay, and 2..8 hides it. A count of 0 or above 8 matches
        // neither block below unless the onboarding or config flags decide.
        val openAppCounter = PreferencesManager.getInstance(this)
            .getInt(PreferencesManager.PREF_COUNT, 0)

        //Step 3 sending event
        if (currentTutorialStep == 3 && !disableTutorial) {
            if (AdsHandler.adsConfig?.tutorial?.run == true) {
                Timber.d("Gotcha step_3 show")
                sendEvent("tutorial", "step_3", "show")
                trackEvent("tutorial", "step_3", "show")
            }
        }

        //first start app show overlay
        if (!disableTutorial || AdsHandler.adsConfig?.tutorial?.run == true) {
            if (openAppCounter == 1) {
                supportActionBar?.hide()
                // Returning true consumes every touch, so the scroll view cannot scroll while the
                // overlay is up. Nested scrolling in the grid is switched off as well.
                scrollView.setOnTouchListener { _, _ -> true }
                recycler_view.isNestedScrollingEnabled = false
                // Waits for the first layout pass so that download has a real position and size.
                // The listener removes itself, so the hole is drawn once.
                download.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        download.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        GlobalScope.launch(Dispatchers.Main) {

                            val location = IntArray(2)
                            download.getLocationInWindow(location)
                            val x = location[0]
                            val y = location[1]
                            val viewWidth = download.measuredWidth
                            val viewHeight = download.measuredHeight
                            // Example: the button at window (40, 900) measuring 600x120, with a 60
                            // px status bar, gives a hole from (40, 840) to (640, 960). The corner
                            // radius comes from the dimen, truncated to Int.
                            overlayView.drawHole(
                                x.toFloat(), y.toFloat() - getStatusBarHeight(),
                                (x + viewWidth).toFloat(),
                                (y + viewHeight).toFloat() - getStatusBarHeight(),
                                resources.getDimension(R.dimen.other_screen_radius_object_tutorial)
                                    .toInt()
                            )

                            //show view arrow
                            lopata.visibility = View.VISIBLE
                            Timber.d("Gotcha : $viewHeight, $viewWidth")
                        }
                    }
                })
            }
        }

        //or other start app
        if (disableTutorial || AdsHandler.adsConfig?.tutorial?.run == false || openAppCounter in 2..8) {
            supportActionBar?.show()
            Timber.d("Gotcha invisible tutorial")
            scrollView.setOnTouchListener { _, _ -> false }
            invisibleTutorial(
                overlayView,
                arrowFingerBanner,
                headTutorialBanner,
                descriptionTutorialBanner,
                lopata
            )
            lopata.pauseAnimation()
        }

        AdsHandler.preloadAdFs()

        // The item must arrive as a serialized Content. A missing category int falls back to 0,
        // the first Category constant, and an int outside the enum's range throws.
        val item = intent?.extras?.getSerializable("item") as? Content
        val pattern = intent?.extras?.getString("pattern")
        val link = intent?.extras?.getString("link")
        category = Category.values()[intent?.extras?.getInt("category") ?: 0].name

        if (item != null && pattern != null && link != null) {
            supportActionBar?.apply {
                setDisplayShowHomeEnabled(true)
                setDisplayHomeAsUpEnabled(true)
                title = item.title
            }

            // The pattern's "%d" becomes the item id, as with url below. fit() scales the image
            // into image_item's laid-out bounds.
            Picasso.get()
                .load(pattern.replace("%d", item.id.toString()))
                .fit()
                .into(image_item)

            url = link.replace("%d", item.id.toString())
            id = item.id.toString()
            // The rating text comes from the last digit of the id: id 57 gives "4.7" and id 40
            // gives "4.0".
            setText(fake_rating, "4." + (item.id % 10))
            setText(likes_count, item.like.toString())
            setText(description, item.description)
            seed = item.seeds

            // Only the HEAD response is used. setTotal posts the formatted size to content_size on
            // the UI thread, and parse only records the file name without reading the stream. The
            // handler callbacks are empty, so on an error content_size keeps its layout text and
            // name stays null.
            NetworkUtil.load(
                Request(
                    url = url,
                    factory = object : Parsable<Unit> {
                        override fun prepare(): State {
                            return object : State {
                                override fun onLoad(current: Long) {
                                }

                                override fun setTotal(total: Long) {
                                    runOnUiThread {
                                        setText(
                                            content_size,
                                            UiUtils.getSizeString(total)
                                        )
                                    }
                                }
                            }
                        }

                        override fun parse(stream: InputStream, state: State, fileName: String) {
                            name = fileName
                        }
                    },
                    handler = object : RequestHandler<Unit> {
                        override fun onComplete(result: Unit) {
                        }

                        override fun onError(key: String, error: Throwable?) {
                        }

                        override fun onHead(state: State) {

                        }
                    },
                    method = "HEAD"
                )
            )

            showProgressState = ShowProgressState(
                progress,
                download
            )

            // Chooses one of three initial states. A file already on disk gives the open state; a
            // download already tracked by DownloadListStates resumes the progress display;
            // otherwise the idle button is shown. The !! relies on getFileName returning a name
            // whenever existContent is true.
            if (FileManager.existContent(url)) {
                val filename = FileManager.getFileName(url)
                showProgressState.setOpenState(filename!!)
            } else {
                val state = DownloadListStates.getState(url)

                if (state != null) {
                    showProgressState.updateState(state)
                } else {
                    // For the ADDONS item with id 1, paid ends as 1 only when the app-open count
                    // is 1 and as 0 otherwise, whatever the item carried.
                    if (category == Category.ADDONS.name && item.id == 1) {
                        item.paid = 1
                        Timber.d("Gotcha paid is: ${item.paid}")
                        if (openAppCounter == 1) {
                            item.paid = 1
                        } else {
                            item.paid = 0
                        }
                    }

                    // The item's paid flag is honoured when rewarded_video is true or the config
                    // is absent. Only an explicit false forces a plain download.
                    showProgressState.resetState(if (AdsHandler.adsConfig?.ads?.rewarded_video != false) item.paid else 0)
                }
            }

            initTryOthersList(item)

            feedback.setOnClickListener {
                FeedbackActivity.start(this, category, item.id)
            }
        } else
            fail(NullPointerException())
    }

    /**
     * Takes the other items of the intent's group whose tags equal the current item's tags, sorts
     * them by likes in descending order and keeps at most 10. If there is no group or no match,
     * the grid and the "more" header stay hidden.
     */
    private fun initTryOthersList(current: Content) {
        val group = intent?.extras?.getSerializable("group") as? Group
        if (group != null) {
            val list = group.content.toMutableList()
                .filter { it.id != current.id && it.tags == current.tags }
                .sortedByDescending { it.like }
                .take(10)
            if (list.isNotEmpty()) {
                val adapter = ContentAdapter(this, group, this)
                recycler_view.layoutManager = GridLayoutManager(this, 2)
                recycler_view.adapter = adapter
                adapter.populate(list.toTypedArray())
                recycler_view.visibility = View.VISIBLE
                more.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Detaches the download listener so progress no longer reaches this stopped screen. It also
     * clears AdsHandler.listener so that an ad becoming ready later does not call watchVideoAds
     * here.
     */
    override fun onStop() {
        DownloadListStates.unsetListener(url)
        AdsHandler.listener = null
        super.onStop()
    }

    /**
     * Routes the toolbar up arrow through onBackPressed, so the tutorial gate there applies to it
     * too.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The bar and button are rebound to the current views before restoreListener, which
     * re-attaches only if a progress callback was seen.
     */
    override fun onResume() {
        super.onResume()
        IronSource.onResume(this)
        showProgressState.bar = progress
        showProgressState.button = download
        showProgressState.restoreListener()
    }

    override fun onPause() {
        super.onPause()
        IronSource.onPause(this)
    }

    /**
     * Opens the clicked related item in a new ItemActivity, after AdsHandler.tryShowFs has had its
     * turn. The extras match what onCreate reads. While the tutorial conditions hold, the click
     * does nothing.
     */
    override fun onClick(item: Content, data: Group) {
        val openAppCounter =
            PreferencesManager.getInstance(this).getInt(PreferencesManager.PREF_COUNT, 0)

        when {
            (PreferencesManager.getInstance(this).getBoolean(
                PreferencesManager.PREF_ON_BOARDING_COMPLETED,
                false
            ) ||
                    (AdsHandler.adsConfig?.tutorial?.run == false) ||
                    (openAppCounter in 2..8)) -> {
                AdsHandler.tryShowFs(this) {
                    val intent = Intent(this, ItemActivity::class.java)
                    intent.putExtra("item", item)
                    intent.putExtra("group", data)
                    intent.putExtra("pattern", data.prev_url)
                    intent.putExtra("link", data.url)
                    intent.putExtra("category", data.type)
                    startActivity(intent)
                }
            }
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        val disableTutorial = PreferencesManager.getInstance(this)
            .getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        val openAppCounter = PreferencesManager.getInstance(this)
            .getInt(PreferencesManager.PREF_COUNT, 0)
        val runTutorial = AdsHandler.adsConfig?.tutorial?.run

        // Back is ignored during the tutorial. For example, with onboarding unfinished, run not
        // false and a count of 1, it does nothing until setOpenState's click marks onboarding
        // completed.
        if (disableTutorial || runTutorial == false || openAppCounter in 2..8) {
            super.onBackPressed()
        }
    }

    /**
     * Holds the download button's state. bar and button are var so that onResume can point them at
     * the recreated views.
     */
    inner class ShowProgressState(var bar: ContentLoadingProgressBar, var button: MaterialButton) {

        /**
         * Called after a rewarded video ends. It starts the download as a first attempt, without
         * the retry event.
         */
        private val onAdsFinish = object : AdsFinish {
            override fun onAdsFinish() {
                loadContent(false)
            }
        }

        /**
         * Registered in AdsHandler.listener while no video is ready. When the ad loads,
         * watchVideoAds runs again and shows it.
         */
        private val onAdsReady = object : AdsReady {
            override fun onAdsReady() {
                watchVideoAds()
            }
        }

        /**
         * With an empty seed this starts, or skips, a download. With a non-empty seed the button
         * becomes a copy-to-clipboard control and nothing is downloaded.
         */
        fun startDownload() {

            when (TextUtils.isEmpty(seed)) {
                true -> {
                    val name = this@ItemActivity.name
                    if (name != null) {
                        // If the HEAD request already supplied a name and that file exists, the
                        // button jumps straight to the open state.
                        val file = FileManager.createFile(name)
                        if (file.exists()) {
                            setOpenState(name)
                            return
                        }
                    }
                    // A download of this url that still runs is not started again, e.g. by a
                    // video watched meanwhile. The click listener is cleared so taps while
                    // preparing cannot start a second download of the same url.
                    if (DownloadListStates.getState(url) != null) return
                    button.setOnClickListener(null)
                    DownloadListStates.startDownload(
                        url,
                        listener,
                        category = category,
                        contentId = id
                    )
                    // This label stays until onHead posts the loading text.
                    button.text = getString(R.string.text_prepair).toUpperCase()
                }
                false -> {
                    hideButtonIcon()
                    // The label becomes the seed text itself. A tap copies it as plain text and
                    // shows it in a toast.
                    button.text = seed
                    button.setOnClickListener {
                        sendEvent("open.seed", "id", id)
                        trackEvent("open.seed", "id", id)
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, seed))
                        val toast = Toast.makeText(
                            this@ItemActivity,
                            getString(R.string.text_copy_to_clipboard, seed),
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                }
            }
        }

        internal fun hideButtonIcon() {
            button.icon = null
        }

        private fun showButtonIcon() {
            button.icon = ContextCompat.getDrawable(button.context, R.drawable.ic_video)
        }

        /**
         * Posts to the button's thread, so download callbacks may call it from any thread. The
         * percent is current * 100 / all, so 3000 of 12000 gives 25. An empty newText keeps the
         * current label.
         */
        fun showAll(current: Long, all: Long, newText: String) {
            button.post {
                bar.show()
                if (!TextUtils.isEmpty(newText)) {
                    setText(button, newText)
                }
                bar.progress = (current * 100 / all).toInt()
            }
        }

        /**
         * The total byte count. It is set by onHead or from a restored DownloadState and used by
         * onProgress.
         */
        var all: Long = 0

        /**
         * All view changes inside these callbacks go through button.post. onError re-arms the
         * button as a free retry (paid 0), so a failed download is retried without another video.
         */
        private val listener = object : Listener {
            override fun onComplete(fileName: String) {
                // Cleared on completion so that restoreListener does not re-attach to a finished
                // download.
                loading = false
                button.post {
                    setOpenState(fileName)
                }
            }

            override fun onError() {
                button.post {
                    button.text = getString(R.string.text_error_try_again).toUpperCase()
                    hideButtonIcon()
                    bar.hide()
                }

                setButtonOnClickDownload(0, true)
            }

            override fun onProgress(current: Long) {
                loading = true
                showAll(current, all, "")
            }

            override fun onHead(all: Long) {
                this@ShowProgressState.all = all
                showAll(0, all, getString(R.string.text_loading).toUpperCase())
            }
        }

        /**
         * Becomes true on the first onProgress and false on completion. restoreListener reads it.
         */
        var loading = false

        /**
         * Shows an existing download's progress with the loading label and attaches the listener.
         * loading stays false until the next progress callback.
         */
        fun updateState(state: DownloadListStates.DownloadState) {
            all = state.all
            showAll(state.current, state.all, getString(R.string.text_loading).toUpperCase())
            DownloadListStates.setListener(url, listener)
        }

        fun restoreListener() {
            if (loading)
                DownloadListStates.setListener(url, listener, true)
        }

        /**
         * paid 0 gives the plain download label without an icon. paid above 0 gives the video
         * label with the video icon, and its click goes through watchVideoAds.
         */
        fun resetState(paid: Int) {
            bar.hide()
            button.text =
                if (paid == 0) getString(R.string.text_download).toUpperCase() else getString(
                    R.string.text_download_for_video
                ).toUpperCase()

            when (paid > 0) {
                true -> {
                    showButtonIcon()
                }
                else -> {
                    hideButtonIcon()
                }
            }

            setButtonOnClickDownload(paid, false)
        }

        /**
         * Both branches move tutorial step 3 to step 4 on the first click and send the step-3
         * click events before acting.
         */
        fun setButtonOnClickDownload(paid: Int, isRetry: Boolean) {
            when (paid == 0) {

                true -> button.setOnClickListener {

                    if (PreferencesManager.getInstance(this@ItemActivity)
                            .getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1) == 3
                    ) {
                        sendEvent("tutorial", "step_3", "click")
                        trackEvent("tutorial", "step_3", "click")

                        PreferencesManager.getInstance(this@ItemActivity)
                            .putInt(PreferencesManager.PREF_TUTORIAL_STEP, 4)
                    }

                    loadContent(isRetry)
                }
                else -> {
                    button.setOnClickListener {

                        if (PreferencesManager.getInstance(this@ItemActivity)
                                .getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1) == 3
                        ) {
                            sendEvent("tutorial", "step_3", "click")
                            trackEvent("tutorial", "step_3", "click")

                            PreferencesManager.getInstance(this@ItemActivity)
                                .putInt(PreferencesManager.PREF_TUTORIAL_STEP, 4)
                        }

                        watchVideoAds()
                    }
                }
            }
        }

        private fun loadContent(isRetry: Boolean) {
            // Without permission, nothing more happens here. The download resumes from
            // onRequestPermissionsResult, which does not send the retry event.
            if (!checkPermission()) return
            if (isRetry) {
                sendEvent("download.retry", "id", id)
                trackEvent("download.retry", "id", id)
            }
            showProgressState.startDownload()
        }

        /**
         * A ready video is shown, with onAdsFinish continuing the download, and the next video is
         * preloaded. Otherwise the download starts at once as a retry and onAdsReady is
         * registered. When that video later plays and finishes, the repeated loadContent reaches
         * startDownload, which returns while this url is still tracked.
         */
        private fun watchVideoAds() {
            when(VideoAds.isAdReadyVideo()){

                true -> {
                    VideoAds.showAdVideo(this@ItemActivity, onAdsFinish)
                    VideoAds.preloadAdVideo(this@ItemActivity)
                }

                else -> {
                    loadContent(true)
                    AdsHandler.listener = onAdsReady
                    sendEvent("ad.rv_loading")
                    trackEvent("ad.rv_loading")
                    // Replaces the preparing text that startDownload has just set, until onHead
                    // posts the loading text.
                    button.text = getString(R.string.text_loading_video).toUpperCase()
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        fun setOpenState(fileName: String) {
            val disableTutorial = PreferencesManager.getInstance(this@ItemActivity)
                .getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
            val currentTutorialStep = PreferencesManager.getInstance(this@ItemActivity)
                .getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1)

            bar.hide()
            button.text = getString(R.string.text_open).toUpperCase()
            hideButtonIcon()

            if (disableTutorial && (AdsHandler.adsConfig?.tutorial?.run == true)) {
                headTutorialBanner.text = getString(R.string.text_head_tutorial_4)
                descriptionTutorialBanner.text = getString(R.string.text_tutorial_4)
            } else if (!disableTutorial) {
                headTutorialBanner.text = getString(R.string.text_head_tutorial_4)
                descriptionTutorialBanner.text = getString(R.string.text_tutorial_4)
            }

            if (currentTutorialStep == 4) {
                if (!disableTutorial || (AdsHandler.adsConfig?.tutorial?.run == true)) {
                    sendEvent("tutorial", "step_4", "show")
                    trackEvent("tutorial", "step_4", "show")
                }
            }

            // The file is opened immediately. The coroutine tears the tutorial down 1.5 s later,
            // after the other activity has been started: it marks onboarding completed, sends the
            // step-4 click and re-enables scrolling.
            button.setOnClickListener {

                GlobalScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        // The delay suspends without blocking the main thread, and the rest of the
                        // block then resumes on Main.
                        delay(1500)
                    }


                    //disable tutorial for next start
                    PreferencesManager.getInstance(this@ItemActivity)
                        .putBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, true)

                    if (currentTutorialStep == 4) {
                        sendEvent("tutorial", "step_4", "click")
                        trackEvent("tutorial", "step_4", "click")
                    }

                    supportActionBar?.show()
                    invisibleTutorial(
                        overlayView,
                        tutorialBanner,
                        headTutorialBanner,
                        descriptionTutorialBanner,
                        lopata
                    )
                    scrollView.setOnTouchListener { _, _ -> false }
                }

                // Matches ".png" anywhere in the name, e.g. "skin.png". This opens a generic image
                // picker and does not pass the file.
                if (fileName.contains(".png")) {
                    sendEvent("open.png", "id", id)
                    trackEvent("open.png", "id", id)
                    val intent = Intent()
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_GET_CONTENT
                    startActivity(intent)
                } else {
                    sendEvent("open.import", "id", id)
                    trackEvent("open.import", "id", id)
                    val file = FileManager.getFileInDownloads(fileName)
                    val intent = createIntent(file)
                    // A null result means no installed app handles the import intent, so a dialog
                    // offers the store page or sharing the file.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                    } else {
                        sendEvent(eventName = "minecraft_not_found")
                        trackEvent(eventName = "minecraft_not_found")
                        val builder: AlertDialog.Builder =
                            AlertDialog.Builder(this@ItemActivity)
                        val minecraftPackage: String = "com.mojang.minecraftpe"
                        // The dialog cannot be cancelled. The positive button opens the listing
                        // for the package string above in the store app, and the negative button
                        // shares the file through a chooser.
                        val dialog: AlertDialog = builder.setTitle(R.string.dialog_no_minecraft_title)
                            .setMessage(R.string.dialog_no_minecraft_description)
                            .setCancelable(false)
                            .setPositiveButton(
                                R.string.dialog_no_minecraft_btn_1
                            ) { _, _ ->
                                val intent = Intent("android.intent.action.VIEW")
                                intent.data =
                                    Uri.parse("https://play.google.com/store/apps/details?id=$minecraftPackage")
                                intent.setPackage("com.android.vending")
                                startActivity(intent)
                            }
                            .setNegativeButton(
                                R.string.dialog_no_minecraft_btn_2,
                            ) { _, _ ->
                                val shareIntent = Intent()
                                shareIntent.action = Intent.ACTION_SEND
                                shareIntent.type = "application/octet-stream"
                                // The file Uri from FileManager is passed as the stream to share.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, file)
                                // Any exception from building or starting the chooser, such as no
                                // activity able to receive it, becomes a toast.
                                try {
                                    val chooserIntent = Intent.createChooser(
                                        shareIntent,
                                        "Share file"
                                    )
                                    chooserIntent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                    )
                                    startActivity(chooserIntent)
                                } catch (ex: Exception) {
                                    Toast.makeText(
                                        applicationContext,
                                        "Please install file manager!",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                            .show()
                        // The button colours are set after show(), because AlertDialog creates its
                        // buttons only when it is shown.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(
                                Color.parseColor("#B4B4B4")
                            )
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(Color.parseColor("#00C853"))
                    }
                }
            }
        }

        /**
         * Below Q, the result is a custom-scheme view URI whose import parameter is the file's
         * path. From Q onward, the Uri is passed directly with an octet-stream type.
         */
        private fun createIntent(uri: Uri): Intent {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("minecraft://?import=${uri.path}")
                )
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/octet-stream")
            // The read grant lets the receiving app open the content Uri. The task flags start it
            // in its own new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            return intent
        }
    }

    companion object {
        const val REWARDED_ERROR_CODE_NO_FILL = 3
    }

    /**
     * Required by ContentAdapterListener. This activity supplies no view.
     */
    override fun getView(): View? = null
}
