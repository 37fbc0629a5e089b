/*
 * Robolectric tests of the main screen. Each test starts from newStart and a launch of
 * MainActivity, then checks views, stored preferences and the last started intent. The prefCount
 * given to newStart decides which launch dialog a test expects: 2 gives the rate dialog, 3 the
 * cross-promo offer and 4 the Discord dialog, while the tests that browse the catalogue use 1.
 * Fragments and dialogs are not yet shown when the call that asks for them returns, so the tests
 * poll with waitFor before touching their views.
 */
package dalvitix.skins.mods

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import dalvitix.skins.mods.ui.GroupFragment
import dalvitix.skins.mods.ui.ItemActivity
import dalvitix.skins.mods.ui.MainActivity
import dalvitix.skins.mods.ui.MainFragment
import dalvitix.skins.mods.ui.dialogs.CrossPromoDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Taps the first tile of the main grid and returns the GroupFragment it opens. The tests that
     * browse items all enter through this tile, whose group lists Starter Pack and Dragon Mounts
     * under its first tag.
     */
    private fun openAddons(activity: MainActivity): GroupFragment {
        activity.findViewById<RecyclerView>(R.id.recycler_view).apply { titles() }.getChildAt(0).performClick()
        // The fragment is not in place when performClick returns, so this polls until its view
        // exists; requireView on the result would throw before that.
        waitFor { activity.shown<GroupFragment>()?.view != null }
        return activity.shown()!!
    }

    @Test
    fun tileOpensItsGroupWhereTagChipsFilterByMaskAndAnItemOpensTheItemScreen() {
        newStart(prefCount = 1)
        val activity = launchMain().get()
        val items = openAddons(activity).requireView().findViewById<RecyclerView>(R.id.recycler_view)

        // the first tag is the fixed mask -32767, shown in one column
        assertEquals(listOf("Starter Pack", "Dragon Mounts"), items.titles())
        assertEquals(1, (items.layoutManager as GridLayoutManager).spanCount)
        // The third chip replaces the first tag's filter: only More Pets matches it, and the grid
        // switches from one column to two.
        activity.findViewById<ChipGroup>(R.id.chip_group).getChildAt(2).performClick()
        assertEquals(listOf("More Pets"), items.titles())
        assertEquals(2, (items.layoutManager as GridLayoutManager).spanCount)

        // Tapping the first item starts ItemActivity. Its link extra is the group's file url
        // pattern exactly as the catalogue sends it, with %d still unfilled.
        items.getChildAt(0).performClick()
        val started = startedActivity()!!
        assertEquals(ItemActivity::class.java.name, started.component!!.className)
        assertEquals("${Stub.address}/files/addons/%d", started.getStringExtra("link"))
    }

    @Test
    fun searchFiltersByTitleOrDescriptionAndUpRestoresTheCategory() {
        newStart(prefCount = 1)
        val activity = launchMain().get()
        val items = openAddons(activity).requireView().findViewById<RecyclerView>(R.id.recycler_view)

        // SHELTER is not in the title Starter Pack, so this match must come from the description.
        // The query also becomes the action bar title.
        activity.onQueryTextSubmit("SHELTER")
        assertEquals(listOf("Starter Pack"), items.titles())
        assertEquals("SHELTER", activity.supportActionBar!!.title)

        // Up returns false here. Afterwards the list holds five items, where the first tag showed
        // two before the search, so leaving search shows the whole category unfiltered and puts
        // its name back as the title.
        assertFalse(activity.onSupportNavigateUp())
        assertEquals(5, items.titles().size)
        assertEquals("ADDONS", activity.supportActionBar!!.title)
    }

    @Test
    fun rateUsOnTheThirdLaunchRecordsYes() {
        // With prefCount 2 the rate dialog opens on launch; its positive button stores
        // prefRatingClicked as true and dismisses it.
        val prefs = newStart(prefCount = 2)
        launchMain()
        val dialog = latestDialog()!!
        assertEquals(context.getString(R.string.text_rate_us_description),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs.getBoolean("prefRatingClicked", false))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun crossPromoOnTheFourthLaunchShowsTheFirstOfferAndDownloadOpensIt() {
        val prefs = newStart(prefCount = 3)
        val controller = launchMain()
        val activity = controller.get()
        // The offer dialog is looked up by its fragment tag, and only once its view exists, since
        // it is not yet shown when launchMain returns.
        waitFor { activity.supportFragmentManager.findFragmentByTag("CrossPromoDialogFragment")?.view != null }
        val promo = activity.supportFragmentManager.findFragmentByTag("CrossPromoDialogFragment") as DialogFragment
        val view = promo.requireView()
        assertEquals("Hundreds of chairs, beds and lamps for your house",
            view.findViewById<TextView>(R.id.textViewDescription).text.toString())

        // Download both records prefCrossPromoClicked and starts an activity whose data is the
        // offer's store url.
        view.findViewById<Button>(R.id.buttonDownload).performClick()
        assertTrue(prefs.getBoolean("prefCrossPromoClicked", false))
        assertEquals(Uri.parse("https://store.example/apps/furniture-mods"), startedActivity()!!.data)

        // offers that arrive after the screen has stopped show no dialog
        assertNull(crashIn {
            // A dialog is asked for and the screen is paused and stopped at once. The 1500 ms that
            // then pass let any pending work run against a stopped screen, and crashIn yielding
            // null means nothing threw.
            CrossPromoDialogFragment.showDialog(activity, activity.supportFragmentManager)
            controller.pause().stop()
            pass(1500)
        })
    }

    @Test
    fun discordOnTheFifthLaunchAndFromTheMenuFollowOpensTheConfigUrl() {
        // The Discord dialog shows by itself on this launch. The test closes it, waits for the
        // fragment to go, then opens it again from the menu to check the second way in.
        val prefs = newStart(prefCount = 4)
        val activity = launchMain().get()
        fun discord() = activity.supportFragmentManager.findFragmentByTag("DiscordDialogFragment") as DialogFragment?
        waitFor { discord()?.view != null }
        discord()!!.requireView().findViewById<android.view.View>(R.id.close).performClick()
        waitFor { discord() == null }

        val menu = activity.menu!!
        assertTrue(menu.findItem(R.id.icon_discord).isVisible)
        // The menu icon reopens the dialog under the same tag. Its button stores
        // prefDiscordClicked and opens the invite url.
        activity.onOptionsItemSelected(menu.findItem(R.id.icon_discord))
        waitFor { discord()?.view != null }
        discord()!!.requireView().findViewById<Button>(R.id.buttonDownload).performClick()
        assertTrue(prefs.getBoolean("prefDiscordClicked", false))
        assertEquals(Uri.parse("https://discord.example/invite/skins-mods"), startedActivity()!!.data)
    }

    @Test
    fun deepLinkOpensTheItemWhoseIdEndsTheUri() {
        newStart(prefCount = 1)
        // a last segment that is no number matches no item, and the main screen stays
        launchMain(Intent(context, MainActivity::class.java).setData(Uri.parse("https://skins.example/content/new")))
        assertNull(startedActivity())
        // The last path segment, 23, is read as an item id. The match, Cosy Kitchen, is passed
        // whole as the serializable item extra of an intent with MainFragment.DEEP_LINK_ACTION.
        launchMain(Intent(context, MainActivity::class.java).setData(Uri.parse("https://skins.example/content/23")))
        val started = startedActivity()!!
        assertEquals(MainFragment.DEEP_LINK_ACTION, started.action)
        assertEquals("Cosy Kitchen", (started.getSerializableExtra("item") as dalvitix.skins.mods.api.Content).title)
    }
}
