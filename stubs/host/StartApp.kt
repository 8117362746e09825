// Start harness (not a test): runs the app on the host in Robolectric, as `mvn -B -o test-compile
// exec:exec@robo-run` does through JUnitCore. It starts the control-plane stand-in, registers the
// host's stand-ins (keystore provider, decoders), launches MainActivity, runs the main looper while
// the app registers and polls, and at each change of the screen prints its composed text and saves
// a screenshot under target/.
package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixtavan.hub.tv.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ControlPlaneStandIn.startHttps().use {
            AndroidKeyStoreStandIn.install()
            HostDecoders.install()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            var shown = ""
            var screens = 0
            val deadline = System.currentTimeMillis() + 120_000
            // Ends once a screen offers a retry: the licence was refused (or the start failed).
            while (System.currentTimeMillis() < deadline && !shown.contains("Tentar novamente")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
                val text = composedText(activity)
                if (text.isNotBlank() && text != shown) {
                    shown = text
                    screens += 1
                    println("── screen $screens ──\n$text\n")
                    screenshot(activity, File("target/start-app-$screens.png"))
                }
            }
        }
    }
}

/** The text of every composed node, one per line, in layout order. */
internal fun composedText(activity: Activity): String {
    val root = findComposeRoot(activity.window.decorView) ?: return ""
    return buildList {
        fun visit(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            node.children.forEach(::visit)
        }
        visit(root.semanticsOwner.unmergedRootSemanticsNode)
    }.joinToString("\n")
}

private fun findComposeRoot(view: View): ViewRootForTest? =
    view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findComposeRoot(group.getChildAt(it)) } }

internal fun screenshot(activity: Activity, file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
