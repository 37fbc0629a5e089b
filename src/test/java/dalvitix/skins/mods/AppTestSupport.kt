package dalvitix.skins.mods

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import dalvitix.skins.mods.api.ApiParser
import dalvitix.skins.mods.api.ApiService
import dalvitix.skins.mods.api.NewApiService
import dalvitix.skins.mods.api.State
import dalvitix.skins.mods.ui.MainActivity
import dalvitix.skins.mods.ui.MainData
import dalvitix.skins.mods.utils.PreferencesManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.URL
import java.nio.file.Paths
import java.time.Duration

/** The stub server, started once, and the app pointed at it through the app.server setting. */
object Stub {
    val address: String by lazy {
        val server = StubServer.start(0, Paths.get("stubs/data"))
        "http://127.0.0.1:${server.address.port}"
    }

    /** Points the app at the stub; the services that fix their address when first used get it now. */
    fun use() {
        System.setProperty("app.server", address)
        NewApiService.url
        ApiService.retrofit
    }

    /** The stub's catalogue, read by the app's own parser. */
    fun catalogue(): MainData = URL("$address/mcmultiapp/api").openStream().use {
        ApiParser.parse(it, object : State {
            override fun setTotal(total: Long) {}
            override fun onLoad(current: Long) {}
        })
    }
}

val context get() = RuntimeEnvironment.getApplication() as MyApp

/**
 * A new launch: the preferences singleton is dropped with the last test's values, the launch counter
 * is set so this launch is number [launch], and the tutorial is done unless [tutorial].
 */
fun freshPrefs(launch: Int, tutorial: Boolean = false): PreferencesManager {
    PreferencesManager::class.java.getDeclaredField("ourInstance").apply { isAccessible = true }.set(null, null)
    Stub.use()
    return PreferencesManager.getInstance(context).apply {
        putInt("prefCount", launch - 1)
        putBoolean("prefDisableTutorial", !tutorial)
    }
}

/** Runs the main looper, as time passes, until [done] holds. */
fun waitFor(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

inline fun <reified T : Fragment> FragmentActivity.shown(): T? =
    supportFragmentManager.findFragmentById(R.id.fragment) as? T

fun latestDialog() = ShadowDialog.getLatestDialog() as? AlertDialog

/** MainActivity started as the launcher does, waited on until its main screen is up. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    waitFor { controller.get().supportFragmentManager.findFragmentByTag("MainFragment")?.view != null }
    return controller
}
