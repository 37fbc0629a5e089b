/*
 * Robolectric tests of the first-launch tutorial. The stored prefTutorialStep moves to 2 at the
 * first tile, to 3 at the first item and to 4 at its download. While the tutorial runs, the action
 * bar is hidden, and Back and taps off the guided path do nothing. Opening the downloaded item
 * ends the tutorial: it sets prefDisableTutorial, hides the overlay and sends a step_4 click
 * event, which the test finds in the log under the AppMetrica tag.
 */
package dalvitix.skins.mods

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import dalvitix.skins.mods.ui.GroupFragment
import dalvitix.skins.mods.ui.ItemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TutorialTest {

    @Test
    fun firstLaunchLeadsFromTheFirstTileToTheTutorialItemAndHoldsOtherTapsAndBack() {
        // prefCount 0 with the tutorial on is a first launch. The guide animation is not yet
        // visible when launch returns, hence the wait.
        val prefs = newStart(prefCount = 0, tutorial = true)
        val activity = launchMain().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        waitFor { activity.findViewById<View>(R.id.animationView).visibility == View.VISIBLE }

        val tiles = activity.findViewById<RecyclerView>(R.id.recycler_view).apply { titles() }
        // The second tile and Back are both held: no group opens and the activity does not finish.
        tiles.getChildAt(1).performClick()
        activity.onBackPressed()
        idle()
        assertNull(activity.shown<GroupFragment>())
        assertFalse(activity.isFinishing)

        tiles.getChildAt(0).performClick()
        waitFor { activity.shown<GroupFragment>()?.view != null }
        // Step 2 is stored as soon as the group opens. The items are the same two that the first
        // tag shows outside the tutorial.
        assertEquals(2, prefs.getInt("prefTutorialStep", 1))
        val items = activity.shown<GroupFragment>()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Starter Pack", "Dragon Mounts"), items.titles())
        waitFor { activity.findViewById<View>(R.id.tutorialAnimationView).visibility == View.VISIBLE }
        // Only the first item is on the path. The second starts nothing, while the first starts
        // ItemActivity and moves the step to 3.
        items.getChildAt(1).performClick()
        assertNull(startedActivity())
        items.getChildAt(0).performClick()
        assertEquals(ItemActivity::class.java.name, startedActivity()!!.component!!.className)
        assertEquals(3, prefs.getInt("prefTutorialStep", 1))
    }

    @Test
    fun mainScreenLeftBeforeTheFirstTilesHoleIsDrawnDoesNotCrash() {
        newStart(prefCount = 0, tutorial = true)
        // The screen is paused, stopped and destroyed 300 ms in, before the tile's highlight is
        // drawn. The 2000 ms after give any delayed tutorial work time to run, and crashIn
        // yielding null means none of it threw.
        assertNull(crashIn {
            val controller = launchMain()
            pass(300)
            controller.pause().stop().destroy()
            pass(2000)
        })
    }

    @Test
    fun tutorialItemDownloadsThroughTheVideoButtonAndOpeningItEndsTheTutorial() {
        val prefs = newStart(prefCount = 1, tutorial = true)
        // Setting step 3 directly starts the test at the item screen, as if the first tile and
        // item had already been tapped.
        prefs.putInt("prefTutorialStep", 3)
        // The first group's first item is the one the tutorial leads to, so the item screen opens
        // in its tutorial state.
        val addons = Stub.catalogue().data[0]
        val activity = Robolectric.buildActivity(ItemActivity::class.java, itemIntent(addons, addons.content[0])).setup().get()
        val button = activity.findViewById<MaterialButton>(R.id.download)
        assertFalse(activity.supportActionBar!!.isShowing)
        waitFor { activity.findViewById<View>(R.id.lopata).visibility == View.VISIBLE }
        // At step 3 the download button asks for a video.
        assertEquals("DOWNLOAD FOR VIDEO", button.text)

        // The step moves to 4 on the click itself; the OPEN label and the step 4 banner come only
        // after the click returns.
        button.performClick()
        assertEquals(4, prefs.getInt("prefTutorialStep", 1))
        waitFor { button.text == "OPEN" }
        assertEquals(context.getString(R.string.text_head_tutorial_4),
            activity.findViewById<TextView>(R.id.headTutorialBanner).text.toString())
        // Back is held at this step as well.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // Tapping OPEN ends the tutorial. The flag is polled for rather than read at once, and
        // only then are the hidden overlay and the logged event checked.
        button.performClick()
        waitFor { prefs.getBoolean("prefDisableTutorial", false) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.overlayView).visibility)
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").any { it.msg == "tutorial {\"step_4\":\"click\"}" })
    }
}
