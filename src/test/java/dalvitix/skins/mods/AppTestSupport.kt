package dalvitix.skins.mods

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dalvitix.skins.mods.api.Content
import dalvitix.skins.mods.api.Group
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import dalvitix.skins.mods.api.ApiParser
import dalvitix.skins.mods.api.ApiService
import dalvitix.skins.mods.api.NewApiService
import dalvitix.skins.mods.api.State
import dalvitix.skins.mods.ui.ItemActivity
import dalvitix.skins.mods.ui.MainActivity
import dalvitix.skins.mods.ui.MainData
import dalvitix.skins.mods.ui.dialogs.CrossPromoService
import dalvitix.skins.mods.utils.PreferencesManager
import com.squareup.picasso.PicassoProvider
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
    private var server = StubServer.start(0, Paths.get("stubs/data"))
    val address = "http://127.0.0.1:${server.address.port}"

    /** Runs [block] while the stub is down, then starts it again at the same address. */
    fun stopped(block: () -> Unit) {
        server.stop(0)
        try {
            block()
        } finally {
            server = StubServer.start(server.address.port, Paths.get("stubs/data"))
        }
    }

    /** Points the app at the stub; the services that fix their address when first used get it now. */
    fun use() {
        System.setProperty("app.server", address)
        NewApiService.hashCode()
        ApiService.hashCode()
        CrossPromoService.hashCode()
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
 * A new start of the app on the stub: Picasso's provider installed, as the system does for the
 * manifest's providers; FileProvider's roots and the preferences singleton dropped with the last
 * test's values; the stored launch counter set to [prefCount] (a main screen that opens counts one
 * more) and the tutorial done unless [tutorial].
 */
fun newStart(prefCount: Int, tutorial: Boolean = false): PreferencesManager {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "dalvitix.skins.mods.com.squareup.picasso")
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    PreferencesManager::class.java.getDeclaredField("ourInstance").apply { isAccessible = true }.set(null, null)
    Stub.use()
    return PreferencesManager.getInstance(context).apply {
        putInt("prefCount", prefCount)
        putBoolean("prefDisableTutorial", !tutorial)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, as time passes, until [done] holds. */
fun waitFor(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Runs the main looper while [millis] ms pass. */
fun pass(millis: Long) {
    val end = System.currentTimeMillis() + millis
    waitFor { System.currentTimeMillis() > end }
}

/** What reached the main thread's uncaught-exception handler, where a device crashes, while [block] ran. */
fun crashIn(block: () -> Unit): Throwable? {
    val thread = Thread.currentThread()
    val handler = thread.uncaughtExceptionHandler
    var crash: Throwable? = null
    thread.setUncaughtExceptionHandler { _, e -> crash = e }
    try {
        block()
    } finally {
        thread.uncaughtExceptionHandler = handler
    }
    return crash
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

/** The item screen as a group screen starts it. */
fun itemIntent(group: Group, item: Content): Intent = Intent(context, ItemActivity::class.java)
    .putExtra("item", item).putExtra("group", group).putExtra("pattern", group.prev_url)
    .putExtra("link", group.url).putExtra("category", group.type)

/** The titles a list shows, after a layout pass. */
fun RecyclerView.titles(): List<String> {
    measure(0, 0)
    layout(0, 0, 1080, 1920)
    return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
}

fun startedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
