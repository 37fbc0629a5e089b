/*
 * Shows the main menu: a three-column grid of six category tiles backed by the groups in MainData,
 * a three-image slider, and a first-launch tutorial that cuts a hole in an overlay around the
 * first tile. onViewCreated sets things up in a fixed order. It bumps a launch counter kept in
 * PreferencesManager, which picks the rate-us, CrossPromoDialogFragment or DiscordDialogFragment
 * dialog, and it forwards a deep link from the activity's intent to ItemActivity. Tile clicks go
 * through the anonymous Navigator, which logs events, blocks clicks while the tutorial runs and
 * opens a GroupFragment, usually after trying a full-screen ad. Tutorial state comes from
 * preferences (onboarding flag, tutorial step, launch count) and the remote AdsHandler.adsConfig.
 * showActionBar and onResume both re-check it to hide the tutorial views.
 */
package dalvitix.skins.mods.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.smarteist.autoimageslider.SliderView
import com.smarteist.autoimageslider.SliderViewAdapter

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import dalvitix.skins.mods.R
import dalvitix.skins.mods.api.Content
import dalvitix.skins.mods.api.Group
import dalvitix.skins.mods.api.address
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import dalvitix.skins.mods.core.ads.AdsHandler
import dalvitix.skins.mods.core.ads.VideoAds
import dalvitix.skins.mods.ui.dialogs.CrossPromoDialogFragment
import dalvitix.skins.mods.ui.dialogs.DiscordDialogFragment
import dalvitix.skins.mods.ui.views.OverlayView
import dalvitix.skins.mods.utils.changeTextSize
import dalvitix.skins.mods.utils.invisibleTutorial
import dalvitix.skins.mods.utils.mirrorBanner
import dalvitix.skins.mods.utils.PreferencesManager

import timber.log.Timber

class MainFragment(val data: MainData?) : Fragment() {
    /**
     * The no-argument constructor leaves data null, and onViewCreated then finishes the hosting
     * activity instead of building the menu.
     */
    constructor() : this(null)

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BaseAdapter<GroupViewHolder, Int>
    /**
     * Launch number for this run, set in onViewCreated after the stored count is incremented; it
     * is 0 until then.
     */
    var currentCount = 0
    /**
     * Set once the tutorial hole has been drawn, so later reports from the first tile are ignored.
     */
    var isOverlayInited = false

    companion object {
        const val DEEP_LINK_ACTION = "DEEP_LINK_ACTION"
    }

    /**
     * Stacks a GroupFragment for data.data[item] on top of this one with a back-stack entry, so
     * back returns to the menu. It needs data to be non-null and to hold an entry at index item.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state.
     */
    private fun startFragment(item: Int) {
        activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
            ?.add(R.id.fragment, GroupFragment(data!!.data[item]))
            ?.commitAllowingStateLoss()
    }

    /**
     * A Uri whose text ends in '/' maps to "0". Otherwise the last path segment is used, then the
     * query, then "0". For example, a path ending in /42 gives "42".
     */
    private fun getTargetId(deeplink: Uri): String {
        return if (deeplink.toString().last() == '/') "0" else
            deeplink.lastPathSegment ?: deeplink.query ?: "0"
    }

    /**
     * Builds an explicit ItemActivity intent tagged with DEEP_LINK_ACTION. It carries the original
     * Uri, the matched item and group, and the group's prev_url, url and type as the "pattern",
     * "link" and "category" extras.
     */
    private fun processDeepLink(intent: Intent, item: Content, data: Group) {
        val deepLinkIntent = Intent(requireContext(), ItemActivity::class.java)
        deepLinkIntent.action = DEEP_LINK_ACTION
        deepLinkIntent.data = intent.data
        deepLinkIntent.putExtra("item", item)
        deepLinkIntent.putExtra("group", data)
        deepLinkIntent.putExtra("pattern", data.prev_url)
        deepLinkIntent.putExtra("link", data.url)
        deepLinkIntent.putExtra("category", data.type)
        requireContext().startActivity(deepLinkIntent)
    }

    /**
     * Walks the groups in order and returns the first content whose id equals the deep link's
     * target id parsed as an Int. As a side effect it stores the match in dataDeepLink. With no
     * intent data, a non-numeric id or no match, it returns null and leaves dataDeepLink unset.
     */
    private fun returnContent(): Content? {
        data?.data?.forEach{ group ->
            group.content.forEach { content ->
                if (content.id == activity?.intent?.data?.let { getTargetId(it) }?.toIntOrNull()) {
                    dataDeepLink = ContentFromDeepLink(content, group)
                    return content
                }
            }
        }
        return null
    }

    /**
     * Pairs a deep-linked content item with the group it was found in, so the group's fields can
     * go into the ItemActivity intent.
     */
    data class ContentFromDeepLink(
        val item: Content,
        val group: Group
    )

    /**
     * Set only by returnContent; onViewCreated checks isInitialized before reading it, because a
     * failed lookup never assigns it.
     */
    private lateinit var dataDeepLink: ContentFromDeepLink

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.main_menu, container, false)
    }

    override fun onViewCreated(viewParent: View, savedInstanceState: Bundle?) {
        super.onViewCreated(viewParent, savedInstanceState)
        activity?.invalidateOptionsMenu()
        sendEvent(type = "screen", result = "main", data = "show")
        trackEvent(type = "screen", result = "main", data = "show")
        Timber.d("Gotcha track:  screen main show")
        // Read before the null check on data, and used only for the deep-link events at the end.
        val targetId = activity?.intent?.data?.let { getTargetId(it) }
        val headTutorialTopBanner: TextView = requireView().findViewById(R.id.headTutorialTopBanner)
        val descriptionTutorialTopBanner: TextView = requireView().findViewById(R.id.descriptionTutorialTopBanner)
        changeTextSize(headTutorialTopBanner, descriptionTutorialTopBanner)
        val tutorialTopBanner: AppCompatImageView = requireView().findViewById(R.id.tutorialTopBanner)
        mirrorBanner(tutorialTopBanner)

        val disableTutorial = PreferencesManager.getInstance(requireContext()).getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        val tutorialStep = PreferencesManager.getInstance(requireContext()).getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1)

        // Everything below reads data.data, so a fragment created without data closes its activity
        // here.
        if (data == null) {
            activity?.finish()
            return
        }

        // The step-1 tutorial is reported as shown only on step 1, before onboarding is completed,
        // and only when the remote config explicitly enables the tutorial.
        if (tutorialStep == 1 && !disableTutorial) {
            if (AdsHandler.adsConfig?.tutorial?.run == true) {
                sendEvent(type = "tutorial", result = "step_1", data = "show")
                trackEvent(type = "tutorial", result = "step_1", data = "show")
            }
        }

        VideoAds.preloadAdVideo(requireActivity())

        recyclerView = viewParent.findViewById(R.id.recycler_view)
        // Three columns for the six tiles populated below, which gives two rows.
        recyclerView.layoutManager = GridLayoutManager(viewParent.context, 3)

        adapter = object : BaseAdapter<GroupViewHolder, Int>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
                return GroupViewHolder(
                    parent,
                    requireContext(),
                    object : Navigator<Int> {
                        override fun onClick(item: Int) {
                            // Preferences are read again on each click because earlier clicks and
                            // the launch counter update change them after the view was built.
                            val disableTutorial = PreferencesManager.getInstance(requireContext()).getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
                            val tutorialStep = PreferencesManager.getInstance(requireContext()).getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1)
                            val openAppCounter = PreferencesManager.getInstance(requireContext()).getInt(PreferencesManager.PREF_COUNT, 0)

                            // Tiles 0 to 5 get fixed event labels by position.
                            if (item == 0) {
                                sendEvent(type = "screen", result = "main", data = "click_addon")
                                trackEvent(type = "screen", result = "main", data = "click_addons")
                            } else if (item == 1) {
                                sendEvent(type = "screen", result = "main", data = "click_maps")
                                trackEvent(type = "screen", result = "main", data = "click_maps")
                            } else if (item == 2) {
                                sendEvent(type = "screen", result = "main", data = "click_mods")
                                trackEvent(type = "screen", result = "main", data = "click_mods")
                            } else if (item == 3) {
                                sendEvent(type = "screen", result = "main", data = "click_skins")
                                trackEvent(type = "screen", result = "main", data = "click_skins")
                            } else if (item == 4) {
                                sendEvent(type = "screen", result = "main", data = "click_seeds")
                                trackEvent(type = "screen", result = "main", data = "click_seeds")
                            } else if (item == 5) {
                                sendEvent(type = "screen", result = "main", data = "click_textures")
                                trackEvent(type = "screen", result = "main", data = "click_textures")
                            }

                            // On the first launch (count 1), with the tutorial active, tile 0
                            // opens directly with no ad attempt and moves the tutorial to step 2.
                            if (item == 0) {
                                if (!disableTutorial || AdsHandler.adsConfig?.tutorial?.run == true) {
                                    if (openAppCounter == 1) {
                                        startFragment(item)
                                        if (tutorialStep == 1) {
                                            sendEvent(type = "tutorial", result = "step_1", data = "click")
                                            trackEvent(type = "tutorial", result = "step_1", data = "click")
                                        }
                                        PreferencesManager.getInstance(requireContext()).putInt(PreferencesManager.PREF_TUTORIAL_STEP, 2)
                                        return
                                    }
                                }
                            }
                            // While the tutorial is running, the other items do nothing
                            if (!disableTutorial && AdsHandler.adsConfig?.tutorial?.run != false
                                && openAppCounter !in 2 until 9) {
                                // The stored count as written below runs 1 to 7 and then cycles 5,
                                // 6, 7, so outside the first launch this check lets clicks
                                // through. Example: on launch 1 with onboarding not completed and
                                // no config, tile 3 does nothing.
                                return
                            }
                            // The group fragment is opened only from the callback passed to
                            // AdsHandler.tryShowFs.
                            AdsHandler.tryShowFs(requireActivity()) { startFragment(item) }
                        }

                        override fun onFirstItemInited(x: Float, y: Float, width: Int, height: Int) {
                            // The hole is drawn once per fragment instance, and only on the first
                            // launch (currentCount 1) while the view is still there. The holder
                            // reports again whenever item 0 is rebound.
                            if (isOverlayInited || getView() == null) return
                            // Uses disableTutorial as read in onViewCreated, not a fresh value.
                            // This callback runs about 1.5 s after the first layout, by which time
                            // currentCount has been set below.
                            if (!disableTutorial || AdsHandler.adsConfig?.tutorial?.run == true) {
                                if (currentCount == 1) {
                                    val location = IntArray(2)
                                    requireView().findViewById<ConstraintLayout>(R.id.root).getLocationInWindow(location)
                                    // The holder reports window coordinates, while the overlay
                                    // draws relative to the root layout, so the root's window top
                                    // is subtracted. Example: tile top at window y 300 and root
                                    // top at 80 give a hole from 220 to 220 + height.
                                    val yOffset = location[1]
                                    requireView().findViewById<OverlayView>(R.id.overlayViewInMainFragment)
                                        .drawHole(x, y-yOffset, x+width, y+height-yOffset,
                                            resources.getDimension(R.dimen.main_fragment_radius_object_tutorial).toInt())
                                    // The animation is shown alongside the hole and stays hidden
                                    // if the hole is never drawn.
                                    isOverlayInited = true
                                    val animationView: LottieAnimationView = requireView().findViewById(R.id.animationView)
                                    animationView.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                )
            }

            override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
                // The position doubles as the group index and the click item. The title is the
                // Category constant at the group's type index, and the image address is built from
                // that same type.
                holder.bind(
                    item = position,
                    title = Category.values()[data!!.data[position].type].name,
                    urlLink = address("https://cdn.example/files/main_menu/K2/${data.data[position].type}.png")
                )
            }
        }
        recyclerView.adapter = adapter

        // Fixed at six tiles, so data.data must hold at least six groups or binding fails with an
        // index error.
        adapter.populate(Array(6) { it })

        val imageSlider: SliderView = viewParent.findViewById(R.id.imageSlider)

        val adapterSlider = object : SliderViewAdapter<SliderHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup): SliderHolder {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.slider_holder, null)
                return SliderHolder(view)
            }

            override fun onBindViewHolder(viewHolder: SliderHolder, position: Int) {
                // Slider images are numbered from 1, so positions 0 to 2 load images 1 to 3.
                Glide.with(requireContext())
                    .load(address("https://cdn.example/files/main_menu/B/${position + 1}.png"))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(viewHolder.itemView.findViewById<ImageView>(R.id.slider_image))
            }

            // The slider always has three pages, whatever data holds.
            override fun getCount(): Int { return 3 }
        }
        imageSlider.setSliderAdapter(adapterSlider)

        activity?.also { activity ->
            currentCount = PreferencesManager.getInstance(activity).getInt(PreferencesManager.PREF_COUNT, 0) + 1
            if (currentCount == 8) currentCount = 5
            PreferencesManager.getInstance(activity).putInt(PreferencesManager.PREF_COUNT, currentCount)
            val discordClicked = PreferencesManager.getInstance(activity).getBoolean(PreferencesManager.PREF_DISCORD_CLICKED, false)
            val crossPromoClicked = PreferencesManager.getInstance(activity).getBoolean(PreferencesManager.PREF_CROSS_PROMO_CLICKED, false)
            val ratingClicked = PreferencesManager.getInstance(activity).getBoolean(PreferencesManager.PREF_RATING_CLICKED, false)
            Timber.d ("Gotcha run count (2): $currentCount")
            // Launches 3 and 6 offer rating, launches 4 and 7 offer the cross-promo, and launch 5
            // offers the DiscordDialogFragment dialog. Each is skipped once its clicked flag is
            // set, so after launch 7 the three keep rotating.
            when (currentCount) {
                3, 6 -> { if (!ratingClicked) showRateUs(activity) }
                4, 7 -> { if (!crossPromoClicked) CrossPromoDialogFragment.showDialog(requireContext(), parentFragmentManager) }
                5 -> { Timber.d ("Gotcha discord show!!!!!!!!!")
                    if (!discordClicked) DiscordDialogFragment.showDialog(parentFragmentManager)
                }
            }
            showActionBar()
        }

        if (activity?.intent?.data != null) {
            Timber.d("Gotcha url: ${activity?.intent?.data}")
            if (data != null) {
                // On a match, ItemActivity opens over the menu with the matched item and its
                // group.
                returnContent()?.let { processDeepLink(activity?.intent!!, it, dataDeepLink.group) }
                if (::dataDeepLink.isInitialized) {
                    // The per-category event is sent only when a content item matched; the "all"
                    // event below is sent for every deep link.
                    sendEvent(type = "push", result = "deeplink", data = Category.values()[dataDeepLink.group.type].name.lowercase(Locale.getDefault()), targetId.toString())
                }
                sendEvent(type = "push", result = "deeplink", data = "all", targetId.toString())
            }
        }
    }

    /**
     * The tutorial state is applied in two steps. On the first launch with the tutorial active the
     * action bar is hidden. The tutorial views are then hidden and the bar shown when config
     * explicitly disables the tutorial, onboarding is done, or the count is 2 to 8. Example:
     * launch 1 with config run false and onboarding not done triggers both steps, so the bar ends
     * up shown.
     */
    private fun showActionBar() {
        val openAppCounter = PreferencesManager.getInstance(requireContext()).getInt(PreferencesManager.PREF_COUNT, 0)
        val disableTutorial = PreferencesManager.getInstance(requireContext()).getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        if (!disableTutorial || AdsHandler.adsConfig?.tutorial?.run == true) {
            if (openAppCounter == 1) {
                (activity as AppCompatActivity?)?.supportActionBar?.hide()
            }
        }
        if (AdsHandler.adsConfig?.tutorial?.run == false || disableTutorial || openAppCounter in 2 until 9) {
            val overlayViewInMainFragment: OverlayView = requireView().findViewById(R.id.overlayViewInMainFragment)
            val tutorialTopBanner: AppCompatImageView = requireView().findViewById(R.id.tutorialTopBanner)
            val headTutorialTopBanner: TextView = requireView().findViewById(R.id.headTutorialTopBanner)
            val descriptionTutorialTopBanner: TextView = requireView().findViewById(R.id.descriptionTutorialTopBanner)
            val animationView: LottieAnimationView = requireView().findViewById(R.id.animationView)
            invisibleTutorial(overlayViewInMainFragment, tutorialTopBanner, headTutorialTopBanner, descriptionTutorialTopBanner, animationView)
            (activity as AppCompatActivity?)?.supportActionBar?.show()
        }
    }

    /**
     * Non-cancelable dialog, so the user must pick one of the two buttons.
     */
    private fun showRateUs(fragmentActivity: FragmentActivity) {
        val dialog = AlertDialog.Builder(fragmentActivity)
            .setTitle(R.string.text_like_our_app)
            .setMessage(R.string.text_rate_us_description)
            .setCancelable(false)
            .setPositiveButton(R.string.text_rate_us_yes) { _, _ ->
                PreferencesManager.getInstance(requireContext()).putBoolean(PreferencesManager.PREF_RATING_CLICKED, true)
                Timber.e("START")
                sendEvent("rateus.yes")
                trackEvent("rateus.yes")
                // Only "yes" sets PREF_RATING_CLICKED, which stops this dialog from being offered
                // again on launches 3 and 6. Choosing "later" lets it come back on the next launch
                // 6.
                val manager = ReviewManagerFactory.create(fragmentActivity)
                val request = manager.requestReviewFlow()
                // The review flow is started only if the request succeeds; a failure is just
                // logged.
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Timber.e("result ok")
                        val reviewInfo: ReviewInfo = task.result
                        val flow = manager.launchReviewFlow(fragmentActivity, reviewInfo)
                        flow.addOnCompleteListener {
                            Timber.d("Gotcha onComplete()")
                        }
                    } else {
                        Timber.e(task.exception)
                    }
                }
            }
            .setNegativeButton(R.string.text_rate_us_later) { _, _ ->
                sendEvent("rateus.no")
                trackEvent("rateus.no")
            }
            .show()
        // The buttons are styled after show(), because AlertDialog returns them only once the
        // dialog has been created.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#B4B4B4"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#00C853"))
    }

    /**
     * Runs on every resume, including the one right after onViewCreated. It applies the same hide
     * condition as the second step of showActionBar, using the current preferences and config.
     */
    override fun onResume() {
        super.onResume()

        val disableTutorial = PreferencesManager.getInstance(requireContext()).getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        val openAppCounter = PreferencesManager.getInstance(requireContext()).getInt(PreferencesManager.PREF_COUNT, 0)
        if (AdsHandler.adsConfig?.tutorial?.run == false || disableTutorial || openAppCounter in 2 until 9) {
            val overlayViewInMainFragment: OverlayView = requireView().findViewById(R.id.overlayViewInMainFragment)
            val tutorialTopBanner: AppCompatImageView = requireView().findViewById(R.id.tutorialTopBanner)
            val headTutorialTopBanner: TextView = requireView().findViewById(R.id.headTutorialTopBanner)
            val descriptionTutorialTopBanner: TextView = requireView().findViewById(R.id.descriptionTutorialTopBanner)
            val animationView: LottieAnimationView = requireView().findViewById(R.id.animationView)
            invisibleTutorial(overlayViewInMainFragment, tutorialTopBanner, headTutorialTopBanner, descriptionTutorialTopBanner, animationView)
            (activity as AppCompatActivity?)?.supportActionBar?.show()
        }
    }

    /**
     * Binds one menu tile and reports clicks and the first tile's on-screen bounds back to the
     * fragment through the Navigator.
     */
    class GroupViewHolder(parent: ViewGroup, val context: Context, private val navigator: Navigator<Int>)
        : ItemViewHolder(parent, R.layout.item_main_holder) {
        fun bind(item: Int, title: String, urlLink: String) {
            // A listener is added on every bind of tile 0. Each removes itself after its first
            // layout pass, so the fragment may get several reports and guards with
            // isOverlayInited.
            if (item == 0) {
                itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        // Waits 1.5 s off the main thread, then returns to Main to read the tile's
                        // window position and measured size.
                        GlobalScope.launch(Dispatchers.Main) {
                            withContext(Dispatchers.IO) {
                                delay(1500L)
                            }
                            val location = IntArray(2)
                            itemView.getLocationInWindow(location)
                            val x = location[0]
                            val y = location[1]
                            val width = itemView.measuredWidth
                            val height = itemView.measuredHeight

                            navigator.onFirstItemInited(x.toFloat(), y.toFloat(), width, height)
                        }
                    }
                })
            }

            itemView.findViewById<TextView>(R.id.title).text = title
            // The click listener is replaced on each bind, so it always reports the item index
            // last bound to this holder.
            itemView.setOnClickListener { navigator.onClick(item) }
            Glide.with(context)
                .load(urlLink)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(itemView.findViewById<ImageView>(R.id.image))
        }
    }

    /**
     * Plain holder; the slider adapter finds the image view itself on each bind.
     */
    class SliderHolder(viewParent: View) : SliderViewAdapter.ViewHolder(viewParent)
}
