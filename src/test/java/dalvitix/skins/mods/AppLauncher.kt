package dalvitix.skins.mods

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host here, Robolectric, on the stub server: MyApp and MainActivity as the
 * manifest declares them, as a first launch. Prints the main screen's visible texts and saves a
 * picture of it to target/main-screen.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "dalvitix.skins.mods.com.squareup.picasso")
        Stub.use()
        val screen = launchMain().get().window.decorView
        val end = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > end }

        println("Main screen:\n" + texts(screen).joinToString("\n") { "  $it" })
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/main-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/main-screen.png")
    }
}
