/*
 * Robolectric tests of ItemActivity against the stub catalogue. They cover the item's details and
 * its size from a HEAD request, the related list, downloading and reopening, failure reports and
 * retry, paid items behind a rewarded video, seeds, and opening saved files. Each test opens the
 * screen with the intent a group screen would send, for an item found by id in the catalogue the
 * stub serves, and drives it through the download button.
 */
package dalvitix.skins.mods

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.sdk.RewardedVideoListener
import dalvitix.skins.mods.api.Content
import dalvitix.skins.mods.api.Group
import dalvitix.skins.mods.core.FileManager
import dalvitix.skins.mods.core.UiUtils
import dalvitix.skins.mods.core.ads.VideoAds
import dalvitix.skins.mods.ui.FeedbackActivity
import dalvitix.skins.mods.ui.ItemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ItemScreenTest {

    private lateinit var groups: Array<Group>

    @Before
    fun start() {
        // The tutorial stays off unless a test restarts with it; the catalogue is read with the
        // app's own parser before each test.
        newStart(prefCount = 2)
        groups = Stub.catalogue().data
    }

    /**
     * The first item with this id in catalogue order, paired with its group, since the intent
     * needs both.
     */
    private fun item(id: Int) = groups.flatMap { g -> g.content.map { g to it } }.first { it.second.id == id }

    private fun open(group: Group, item: Content): ItemActivity =
        Robolectric.buildActivity(ItemActivity::class.java, itemIntent(group, item)).setup().get()

    private fun open(id: Int) = item(id).let { open(it.first, it.second) }

    private val ItemActivity.button get() = findViewById<MaterialButton>(R.id.download)

    private fun ItemActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ItemActivity.downloadAndWaitForOpen() {
        button.performClick()
        waitFor { button.text == "OPEN" }
    }

    @Test
    fun showsTheItemItsSizeFromAHeadRequestAndMoreWithTheSameTags() {
        val activity = open(2)
        assertEquals("Dragon Mounts", activity.supportActionBar!!.title)
        assertEquals("4.2", activity.text(R.id.fake_rating))
        assertEquals("610", activity.text(R.id.likes_count))
        assertEquals("Tame and ride dragons across the overworld", activity.text(R.id.description))
        val size = URL("${Stub.address}/files/addons/2").readBytes().size.toLong()
        // The size label fills in only after the HEAD request answers, so the looper runs until it
        // is non-empty; it must match the full body's length.
        waitFor { activity.text(R.id.content_size).isNotEmpty() }
        assertEquals(UiUtils.getSizeString(size), activity.text(R.id.content_size))

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.more).visibility)
        assertEquals(listOf("Starter Pack"), activity.findViewById<RecyclerView>(R.id.recycler_view).titles())
        activity.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        // A tap in the related list must start another item screen that carries the tapped item.
        assertEquals("Starter Pack", (startedActivity()!!.getSerializableExtra("item") as Content).title)

        activity.findViewById<View>(R.id.feedback).performClick()
        val feedback = startedActivity()!!
        assertEquals(FeedbackActivity::class.java.name, feedback.component!!.className)
        assertEquals("ADDONS", feedback.getStringExtra(FeedbackActivity.EXTRA_CATEGORY_TITLE))
        assertEquals(2, feedback.getIntExtra(FeedbackActivity.EXTRA_CONTENT_ID, 0))
    }

    @Test
    fun firstLaunchMoreListShowsTheTutorialItemAndDrawsNoHole() {
        newStart(prefCount = 1, tutorial = true)
        // crashIn returns null only if nothing reached the main thread's uncaught-exception
        // handler while the tutorial ran for 2.5 seconds.
        assertNull(crashIn {
            assertEquals(listOf("Starter Pack"), open(2).findViewById<RecyclerView>(R.id.recycler_view).titles())
            pass(2500)
        })
    }

    @Test
    fun downloadSavesTheFileAndTurnsToOpenWhichAReopenedScreenShowsAtOnce() {
        val activity = open(13)
        assertEquals("DOWNLOAD", activity.button.text)
        activity.downloadAndWaitForOpen()
        val url = "${Stub.address}/files/maps/13"
        assertTrue(FileManager.createFile(FileManager.getFileName(url)!!).readText().startsWith("Lava Run"))
        // No waitFor here: the reopened screen must read OPEN at once, from the file name stored
        // for the url.
        assertEquals("OPEN", open(13).button.text)

        // a saved file that is gone again is forgotten, and the item downloads anew
        FileManager.createFile(FileManager.getFileName(url)!!).delete()
        assertEquals("DOWNLOAD", open(13).button.text)
        assertEquals(null, FileManager.getFileName(url))
    }

    @Test
    fun failedDownloadShowsErrorReportsItAndTheButtonRetries() {
        val (group, known) = item(3)
        // A real item with an id the stub serves no file for, so the download fails.
        val activity = open(group, known.copy(id = 99))
        activity.button.performClick()
        waitFor { activity.button.text == "ERROR, TRY AGAIN" }
        // The report is sent from a background coroutine, so the test waits until the stub has
        // received it.
        waitFor { StubServer.FEEDBACK.any { it.contains("content_id=99") } }
        assertTrue(StubServer.FEEDBACK.last { it.contains("content_id=99") }.contains("error_code=1"))

        activity.button.performClick()
        // A retry first leaves the error text, then fails again the same way.
        waitFor { activity.button.text != "ERROR, TRY AGAIN" }
        waitFor { activity.button.text == "ERROR, TRY AGAIN" }
    }

    @Test
    fun paidItemGoesThroughTheVideoAndDownloadsWhenNoVideoIsReady() {
        val activity = open(4)
        // A paid item shows the video label with an icon; with no video loaded, a tap downloads at
        // once.
        assertEquals("DOWNLOAD FOR VIDEO", activity.button.text)
        assertNotNull(activity.button.icon)
        activity.downloadAndWaitForOpen()

        // a video that loads and is watched while the download still runs starts no second one
        ServerSocket(0).use { silent ->
            val (group, known) = item(4)
            val files = "http://127.0.0.1:${silent.localPort}/files/"
            open(group.copy(url = "$files%d"), known).button.performClick()
            // The state startDownload stored for this url; a second start would store a new
            // object.
            val running = DownloadListStates.getState("${files}4")
            VideoAds.initIronSource()
            // The rewarded-video listener the ads code registered with IronSource, reached by
            // reflection so the test can report a ready video and a reward.
            val video = IronSource::class.java.getDeclaredField("rewardedVideoListener")
                .apply { isAccessible = true }.get(IronSource) as RewardedVideoListener
            video.onRewardedVideoAvailabilityChanged(true)
            video.onRewardedVideoAdRewarded(null)
            // assertSame rather than equality: the reward must not restart the download that is
            // already running.
            assertSame(running, DownloadListStates.getState("${files}4"))
        }
    }

    @Test
    fun seedShowsOnTheButtonAndATapCopiesIt() {
        val activity = open(42)
        // The first tap shows the seed on the button; the second copies that text to the
        // clipboard.
        activity.button.performClick()
        assertEquals("-555017391", activity.button.text)
        activity.button.performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("-555017391", clipboard.primaryClip!!.getItemAt(0).text)
    }

    /** Downloads item [id], then taps Open. */
    private fun openFileOf(id: Int) = open(id).apply {
        downloadAndWaitForOpen()
        button.performClick()
    }

    @Test
    fun openingAPngOpensTheImagePicker() {
        openFileOf(31)
        val picker = startedActivity()!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
    }

    @Test
    fun openingAFileWithNoGameOffersItsStorePageOrSharing() {
        val activity = openFileOf(21)
        val dialog = latestDialog()!!
        assertEquals(context.getString(R.string.dialog_no_minecraft_description),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle lets the click handler post the store intent before it is read.
        idle()
        val store = startedActivity()!!
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe", store.dataString)

        // A second Open shows the dialog again. Its negative button starts a chooser, whose
        // EXTRA_INTENT holds the ACTION_SEND intent.
        activity.button.performClick()
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val share = startedActivity()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertFalse(activity.isFinishing)
    }
}
