// The start on this machine, where Robolectric stands in for the Android host: starts the VPN
// API stand-in, launches MainActivity against it, waits until the MOTD and the location menu are
// filled, prints the texts on the screen and saves a screenshot to target/screenshot.png.
// Run: mvn -B test -Dtest=StartApp
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.raldeza.rapidrabbitvpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init {
        StubServer.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The version line is logged once the MOTD and the server list are in.
        rule.waitUntil(20_000) { MainActivity.debugLines.contains("Client v1.0") }
        val withText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        println("=== Texts on the screen")
        for (node in rule.onAllNodes(withText, useUnmergedTree = true).fetchSemanticsNodes()) {
            node.config[SemanticsProperties.Text].forEach { println(it.text) }
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: target/screenshot.png")
    }
}
