/*
 * Shows one Group's content items in a two-column grid, lets the user narrow them by search text
 * or by tag chips, and opens a tapped item in ItemActivity. Three preference values (onboarding
 * completed, tutorial step, open counter) and AdsHandler.adsConfig decide whether the tutorial
 * overlay stays visible, and onViewCreated, onClick and onResume each re-check that condition. The
 * adapter is created in onViewCreated, so setQuery, dropQuery and the chip listener must only run
 * after it. Each filter replaces the adapter contents through populate, and dropQuery restores the
 * full list.
 */
package dalvitix.skins.mods.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import dalvitix.skins.mods.R
import dalvitix.skins.mods.api.Content
import dalvitix.skins.mods.api.Group
import dalvitix.skins.mods.core.ads.AdsHandler
import dalvitix.skins.mods.core.sendEvent
import dalvitix.skins.mods.core.trackEvent
import dalvitix.skins.mods.ui.views.OverlayView
import dalvitix.skins.mods.utils.changeTextSize
import dalvitix.skins.mods.utils.invisibleTutorial
import dalvitix.skins.mods.utils.mirrorBanner
import dalvitix.skins.mods.utils.PreferencesManager

/**
 * data is null only when the fragment is built through the no-arg constructor, and onViewCreated
 * then finishes the host activity.
 */
class GroupFragment(val data: Group?): Fragment(), ContentAdapterListener {

    /**
     * Assigned in onViewCreated, so calling setQuery or dropQuery with non-null data before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: BaseAdapter<ContentAdapter.MainHolder, Content>

    /**
     * Tracks whether a query filter is applied, so that dropQuery repopulates only when one was.
     */
    var isSearchMode = false

    /**
     * Android recreates fragments through a no-arg constructor, which leaves data null.
     */
    constructor(): this(null)

    /**
     * Only title and description are lowercased, so the query must already be lowercase to match. An
     * empty query matches every item.
     */
    private fun slice(query: String, from: Group): Array<Content> {
        val result = ArrayList<Content>()
        for (item in from.content) {
            val name = item.title.toLowerCase()
            val description = item.description.toLowerCase()
            // Example: the query "red" keeps an item titled "Red Cape", because its lowercased
            // title contains the query.
            if (name.contains(query) || description.contains(query)) result.add(item)
        }
        return result.toTypedArray()
    }

    fun setQuery(query: String) {
        // Without a group there is nothing to filter, so the call does nothing.
        data ?: return
        isSearchMode = true
        adapter.populate(slice(query, data))
    }

    fun dropQuery() {
        data ?: return
        if (isSearchMode) {
            isSearchMode = false
            adapter.populate(data.content)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(viewParent: View, savedInstanceState: Bundle?) {
        super.onViewCreated(viewParent, savedInstanceState)
        // Rebuilds the activity's options menu now that this fragment's view exists.
        activity?.invalidateOptionsMenu()

        val headTutorial=requireView().findViewById<TextView>(R.id.headTutorial)
        val descriptionTutorial=requireView().findViewById<TextView>(R.id.descriptionTutorial)
        changeTextSize(headTutorial, descriptionTutorial)

        val imageTopBanner=requireView().findViewById<AppCompatImageView>(R.id.imageTopBanner)
        mirrorBanner(imageTopBanner)

        val context = requireContext()
        val preferencesManager = PreferencesManager.getInstance(context)
        val dontShowTutorialOnBack = preferencesManager.getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        val tutorialStep = preferencesManager.getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1)
        val recyclerView=viewParent.findViewById<RecyclerView>(R.id.recycler_view)

        val openAppCounter = preferencesManager.getInt(PreferencesManager.PREF_COUNT, 0)

        // The local copy lets the smart cast to non-null hold for the rest of the method.
        val mData = data
        if (mData == null) {
            activity?.finish()
            return
        }

        // The step-2 show event is always logged while onboarding is incomplete, and after
        // onboarding only when the config's tutorial run flag is true.
        if(tutorialStep == 2){
            if(dontShowTutorialOnBack) {
                if(AdsHandler.adsConfig != null && AdsHandler.adsConfig?.tutorial?.run == true) {
                    sendEvent("tutorial", "step_2", "show")
                    trackEvent("tutorial", "step_2", "show")
                }
            }
            else {
                sendEvent("tutorial", "step_2", "show")
                trackEvent("tutorial", "step_2", "show")
            }
        }

        // The adapter is set before the tutorial and tag steps below, because those steps populate
        // it.
        recyclerView.layoutManager = GridLayoutManager(viewParent.context, 2)
        adapter = ContentAdapter(context, mData, this)
        recyclerView.adapter = adapter

        val activity = activity as? AppCompatActivity
        if (activity != null) {
            val actionBar = activity.supportActionBar
            if (actionBar != null) {

                // On the first app open with the tutorial active, the action bar is hidden and the
                // grid's layout is suppressed.
                if ((!dontShowTutorialOnBack || (AdsHandler.adsConfig != null && AdsHandler.adsConfig?.tutorial?.run == true)) && openAppCounter == 1) {
                    actionBar.hide()
                    recyclerView.suppressLayout(true)
                }

                // An explicit run == false from the config shows the bar with up navigation, and a
                // null config leaves the bar unchanged.
                if(AdsHandler.adsConfig != null && AdsHandler.adsConfig?.tutorial?.run == false) {
                    actionBar.show()
                    actionBar.setDisplayShowHomeEnabled(true)
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    // type is used as an index into Category.values(), so a value outside that
                    // range throws.
                    actionBar.title = Category.values()[mData.type].name
                }
            }
        }

        // The tutorial views are hidden when onboarding is done, the config disables the tutorial,
        // or the open counter is 2 to 8. For example, a counter of 5 hides them even before
        // onboarding completes.
        if(dontShowTutorialOnBack || (AdsHandler.adsConfig != null && AdsHandler.adsConfig?.tutorial?.run == false) || openAppCounter in 2..8) {
            val overlay = requireView().findViewById<OverlayView>(R.id.overlay)
            val lopataInGroupFragment = requireView().findViewById<LottieAnimationView>(R.id.lopataInGroupFragment)
            invisibleTutorial(overlay, imageTopBanner, headTutorial, descriptionTutorial, lopataInGroupFragment)
            recyclerView.suppressLayout(false)

            // For the skins category the grid is anchored below horizontalScrollView.
            if(Category.values()[mData.type].name == Category.SKINS.toString()){
                val params = recyclerView.layoutParams as ConstraintLayout.LayoutParams
                params.topToBottom = R.id.horizontalScrollView
                recyclerView.layoutParams = params
            }
        }

        // A tag list holding only one empty string counts as no tags, so the full content is shown
        // without chips.
        if (mData.tags.isNotEmpty() && (mData.tags.size != 1 || mData.tags[0] != "")) initTags(mData)
        else adapter.populate(mData.content)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Rebuilds the menu again once the view is gone, matching the call in onViewCreated.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Each chip's id is its tag's hashCode, which the listener maps back to a tag. Two tags with
     * the same hash resolve to the first one.
     */
    fun initTags(mData: Group) {
        for (tag in mData.tags) {
            val chip = Chip(requireContext())
            chip.isCheckable = true
            chip.text = tag
            chip.id = tag.hashCode()
            chip.checkedIcon = null
            requireView().findViewById<ChipGroup>(R.id.chip_group).addView(chip)
        }
        requireView().findViewById<ChipGroup>(R.id.chip_group).setOnCheckedChangeListener { group, checkedId ->
            val checkedTag = mData.tags.filter { it.hashCode() == checkedId }.firstOrNull() ?: ""
            val tagIndex = mData.tags.indexOf(checkedTag)
            // The first tag matches a fixed mask, every other tag its own bit
            val mask = if (tagIndex == 0) -32767 else 1 shl tagIndex
            val new_content = ArrayList<Content>()
            // This is an equality check, not a bit test: an item whose tags value is 6 matches
            // neither tag 1 (mask 2) nor tag 2 (mask 4).
            for (i in mData.content) if (i.tags == mask) new_content.add(i)
            // The first tag gets a single-column grid, and every other tag gets two columns.
            val layoutManager = GridLayoutManager(requireContext(), if (tagIndex == 0) 1 else 2)
            adapter.populate(new_content.toTypedArray())
            val recyclerView=requireView().findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.layoutManager = layoutManager
        }
        // Checking the first chip fires the listener above, so the first tag's items are the
        // initial content.
        val init_value = (requireView().findViewById<ChipGroup>(R.id.chip_group).getChildAt(0) as Chip)
        init_value.isChecked = true
    }

    /**
     * There are three outcomes. The tutorial target (item id 1 on the first open) opens at once
     * without a full-screen ad and moves the tutorial to step 3. Any other tap while the tutorial
     * is still shown is ignored. Otherwise AdsHandler.tryShowFs runs, and the item opens in its
     * callback.
     */
    override fun onClick(item: Content, data: Group) {

        val context = requireContext()
        val preferencesManager = PreferencesManager.getInstance(context)
        val dontShowTutorialOnBack = preferencesManager.getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        val tutorialStep = preferencesManager.getInt(PreferencesManager.PREF_TUTORIAL_STEP, 1)
        val openAppCounter = preferencesManager.getInt(PreferencesManager.PREF_COUNT, 0)

        if(item.id == 1 && (!dontShowTutorialOnBack || (AdsHandler.adsConfig != null && AdsHandler.adsConfig?.tutorial?.run == true)) && openAppCounter == 1) {
            startIntent(item, data)

            if(tutorialStep == 2){
                sendEvent("tutorial", "step_2", "click")
                trackEvent("tutorial", "step_2", "click")
            }

            PreferencesManager.getInstance(requireContext()).putInt(PreferencesManager.PREF_TUTORIAL_STEP, 3)
        }

        else if(!dontShowTutorialOnBack && !(AdsHandler.adsConfig != null && AdsHandler.adsConfig?.tutorial?.run == false) && openAppCounter !in 2..8) {
            // This condition is the negation of the one that hides the tutorial in onViewCreated
            // and onResume, so taps that miss the target are dropped while the tutorial is
            // visible.
            return
        }

        else{
            val activity = requireActivity()
            AdsHandler.tryShowFs(activity) {
                startIntent(item, data)
            }

        }
    }
    /**
     * ItemActivity receives the item and the group, plus prev_url, url and type under separate
     * keys. The receiving activity must read the same key names.
     */
    private fun startIntent(item: Content, data: Group) {
        val intent = Intent(requireContext(), ItemActivity::class.java)
        intent.putExtra("item", item)
        intent.putExtra("group", data)
        intent.putExtra("pattern", data.prev_url)
        intent.putExtra("link", data.url)
        intent.putExtra("category", data.type)
        requireContext().startActivity(intent)
    }

    /**
     * The preferences are read again on every resume, so a change made while the fragment was
     * paused takes effect on return.
     */
    override fun onResume() {
        super.onResume()

        val context = requireContext()
        val preferencesManager = PreferencesManager.getInstance(context)
        val dontShowTutorialOnBack = preferencesManager.getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false)
        val openAppCounter = preferencesManager.getInt(PreferencesManager.PREF_COUNT, 0)

        // Same condition as onClick's ignore branch: while it holds, the tutorial views are left
        // as they are.
        if(!dontShowTutorialOnBack && !(AdsHandler.adsConfig != null && AdsHandler.adsConfig?.tutorial?.run == false) && openAppCounter !in 2..8) {
            return
        }

        else{
            val overlay=requireView().findViewById<OverlayView>(R.id.overlay)
            val imageTopBanner=requireView().findViewById<AppCompatImageView>(R.id.imageTopBanner)
            val headTutorial=requireView().findViewById<TextView>(R.id.headTutorial)
            val descriptionTutorial=requireView().findViewById<TextView>(R.id.descriptionTutorial)
            val lopataInGroupFragment=requireView().findViewById<LottieAnimationView>(R.id.lopataInGroupFragment)
            invisibleTutorial(overlay,imageTopBanner, headTutorial, descriptionTutorial, lopataInGroupFragment)

            val recyclerView=view?.findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView?.suppressLayout(false)

            val activity = activity as? AppCompatActivity
            if (activity != null) {
                val actionBar = activity.supportActionBar
                // Unlike onViewCreated, this does not call show on the bar; it only sets up
                // navigation and the title.
                if (actionBar != null && data != null) {
                    actionBar.setDisplayShowHomeEnabled(true)
                    actionBar.setDisplayHomeAsUpEnabled(true)
                    actionBar.title = Category.values()[data.type].name
                }
            }
        }

    }
}
