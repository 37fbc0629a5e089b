/*
 * Robolectric tests of FeedbackActivity opened for content 12 in MAPS. They check which fields the
 * stub receives for each choice, and how the screen acts on success and on failure.
 */
package dalvitix.skins.mods

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import dalvitix.skins.mods.ui.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    private lateinit var activity: FeedbackActivity
    private val send get() = activity.findViewById<View>(R.id.buttonSend)
    private val radio get() = activity.findViewById<RadioGroup>(R.id.radio)

    @Before
    fun open() {
        newStart(prefCount = 2)
        val intent = Intent(context, FeedbackActivity::class.java)
            .putExtra(FeedbackActivity.EXTRA_CATEGORY_TITLE, "MAPS")
            .putExtra(FeedbackActivity.EXTRA_CONTENT_ID, 12)
        activity = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
    }

    /** Sends, waits for the screen to close on success, and gives the fields the stub received. */
    private fun sent(): String {
        // Only bodies received after this count are searched, and exactly one of them must name
        // content 12; the button must be disabled while the send runs.
        val before = StubServer.FEEDBACK.size
        send.performClick()
        assertFalse(send.isEnabled)
        waitFor { activity.isFinishing }
        assertEquals("Successfully sent!", ShadowToast.getTextOfLatestToast())
        return URLDecoder.decode(StubServer.FEEDBACK.drop(before).single { "content_id=12" in it }, "UTF-8")
    }

    @Test
    fun sendsTheChosenVersionAndReasonThenCloses() {
        // Spinner position 2 and the second radio button must send version 1.21.40 and error code
        // 2.
        activity.findViewById<Spinner>(R.id.spinner).setSelection(2)
        radio.check(radio.getChildAt(1).id)
        val fields = sent()
        assertTrue(fields, listOf("minecraft_version=1.21.40", "category=MAPS", "error_code=2", "platform=android")
            .all { it in fields })
    }

    @Test
    fun otherShowsTheTextFieldWhoseTextIsSent() {
        radio.check(R.id.radioOther)
        val text = activity.findViewById<EditText>(R.id.editText)
        assertEquals(View.VISIBLE, text.visibility)
        text.setText("Crashes on load")
        val fields = sent()
        // The Other choice sends Int.MIN_VALUE as its error code, together with the typed text.
        assertTrue(fields, "error_code=${Int.MIN_VALUE}" in fields && "error_text=Crashes on load" in fields)
    }

    @Test
    fun withNoVersionChosenTheInstalledGamesVersionIsSent() {
        // No spinner choice is made here, so the version comes from the installed game's package
        // info.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.mojang.minecraftpe"
            versionName = "1.21.31"
        })
        assertTrue("minecraft_version=1.21.31" in sent())
    }

    @Test
    fun failureToastsAndEnablesSendAgain() {
        // With the stub down the send fails; the button must be enabled again, the failure toast
        // shown and the screen left open.
        Stub.stopped {
            send.performClick()
            waitFor { send.isEnabled }
        }
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
