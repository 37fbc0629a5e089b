/*
 * Robolectric tests of app start on the stub server. They cover the splash loading the catalogue
 * into the main screen, the retry dialog when the server can't be reached, and the segmented
 * progress bar.
 */
package dalvitix.skins.mods

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dalvitix.skins.mods.core.ads.AdsHandler
import dalvitix.skins.mods.ui.MainActivity
import dalvitix.skins.mods.ui.MainFragment
import dalvitix.skins.mods.ui.MyProgressBar
import dalvitix.skins.mods.ui.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashLoadsTheCatalogueAndTheMainScreenShowsSixCategories() {
        newStart(prefCount = 1)
        val controller = launchMain()
        val activity = controller.get()

        assertEquals(listOf("ADDONS", "MAPS", "MODS", "SKINS", "SEEDS", "TEXTURES"),
            activity.findViewById<RecyclerView>(R.id.recycler_view).titles())
        // the remote config reached AdsHandler
        assertEquals("https://discord.example/invite/skins-mods", AdsHandler.adsConfig?.discord?.url)

        // the config's banner is loaded on resume, each resume replacing the last
        val banners = activity.findViewById<FrameLayout>(R.id.bannerContainer)
        // The banner loads asynchronously, so the looper runs until it is attached. After a pause,
        // a resume and another second, one child still means the new banner replaced the old one.
        waitFor { banners.childCount == 1 }
        controller.pause().resume()
        pass(1000)
        assertEquals(1, banners.childCount)

        // a recreated screen adds no new splash over the fragments it restores
        assertTrue(controller.recreate().get().supportFragmentManager.fragments.none { it is SplashFragment })
    }

    @Test
    fun unreachableServerShowsCheckInternetAndItsButtonRetries() {
        newStart(prefCount = 1)
        // Binding port 0 and then closing the socket gives a local port nothing listens on, so the
        // app's requests fail to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("app.server", "http://127.0.0.1:$closedPort")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { latestDialog()?.isShowing == true }
        assertEquals(context.getString(R.string.text_check_internet),
            latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The app is pointed back at the stub before the retry, so the negative button's new
        // attempt succeeds.
        Stub.use()
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { controller.get().supportFragmentManager.findFragmentByTag("MainFragment")?.view != null }
        assertNotNull(controller.get().shown<MainFragment>())
    }

    @Test
    fun progressBarShowsOneSegmentForEachFullTenPercentAndNeverHidesOne() {
        val bar = MyProgressBar(context)
        fun shown() = bar.imageViews.count { it.visibility == View.VISIBLE }
        // 57 shows 5 segments, one per full ten percent; setting 30 afterwards keeps 5, and 250
        // shows all 10.
        bar.setPercent(57)
        assertEquals(5, shown())
        bar.setPercent(30)
        assertEquals(5, shown())
        bar.setPercent(250)
        assertEquals(10, shown())
    }
}
