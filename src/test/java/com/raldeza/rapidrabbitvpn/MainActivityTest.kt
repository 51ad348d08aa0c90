/*
 * Robolectric tests that drive MainActivity through the Compose test rule against the local API
 * server that StubServer starts. They cover the launch screen, the MOTD, the location menu, the
 * login ID field, connecting and disconnecting, the debug log and the Back button. The tunnel is
 * checked through ShadowVpnServiceBuilder.established, and debug lines through
 * MainActivity.debugLines. Both are process-wide, so a test either resets them or reads only what
 * it added. reloadFrom changes the API base and recreates the activity, so the MOTD and the list
 * are fetched again from another server.
 */
package com.raldeza.rapidrabbitvpn

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ShadowVpnServiceBuilder
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Runs before the rule field is built, so each test's activity is created with the API base
     * already pointing at the local server, even after an earlier test changed it.
     */
    init {
        StubServer.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val motd = "Hop on! Servers in Sweden, Germany, Japan and Canada. Status and help: link"
    private val validId = "4716029384756102"

    /**
     * Matches the whole text of a node, not a part of it, and allows up to 20 seconds for network
     * loads.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun connectWith(id: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(id)
        rule.onNodeWithText("GO").performScrollTo().performClick()
    }

    // Points the app at [api] and recreates the activity, which fetches the MOTD and list again.
    private fun reloadFrom(api: String) {
        System.setProperty("rapidrabbit.api", api)
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun launchAsksForVpnConsentAndShowsEveryControl() {
        // At launch the activity starts one activity for result with request code 1001, which the
        // test name ties to VPN consent.
        assertEquals(1001, shadowOf(rule.activity).nextStartedActivityForResult.requestCode)
        waitForText("Sweden")
        rule.onNodeWithContentDescription("Logo").assertExists()
        for (text in listOf("Enter Login ID", "Set Login ID", "Back", "Enter your 16 digit login ID above", "GO", "Show Debug Log ▼")) {
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test
    fun showsMotdWithLinkThatOpensAndStandInLocations() {
        waitForText(motd)
        val layout = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the MOTD's text layout.
        rule.onNodeWithText(motd).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // The box of the second character of "link" gives a point inside the link text to tap.
        val link = layout[0].getBoundingBox(motd.indexOf("link") + 1)
        rule.onNodeWithText(motd).performTouchInput { click(link.center) }
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://status.example/rapidrabbit", opened.dataString)

        // The list is fetched after the MOTD.
        waitForText("Sweden")
        rule.onNodeWithText("Sweden").performClick()
        for (location in listOf("Germany", "Japan", "Canada")) rule.onNodeWithText(location).assertExists()
    }

    @Test
    fun motdNeedsLine5AndKeeps160CharactersWithTheLinkInPlace() {
        var file = ""
        // Port 0 lets the system pick a free port. The handler serves whatever file holds at the
        // time of each request.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/motd.json") { exchange ->
                val body = file.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "https://news.example/rr"
        for ((line5, shown) in listOf(
            "motd: hello" to "MOTD unavailable",
            "motd_text: ${"a".repeat(150)}$url tail end" to "a".repeat(150) + "link tail ",
            "motd_text: ${"a".repeat(158)}$url tail" to "a".repeat(158) + " t"
        )) {
            // Only the fifth line carries the text; the first four are filler.
            file = "1\n2\n3\n4\n$line5\n"
            reloadFrom("http://127.0.0.1:${server.address.port}/")
            waitForText(shown)
        }
        server.stop(0)
    }

    @Test
    fun serverDownGivesFailedMotdFallbackListAndConnectError() {
        // The socket is closed as soon as its port is read, so nothing listens there and every
        // request is refused.
        reloadFrom("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        waitForText("Failed to load MotD")
        // Without a server the menu still offers its built-in locations, such as UK and Holland.
        rule.onNodeWithText("Sweden").performClick()
        rule.onNodeWithText("UK").assertExists()
        rule.onNodeWithText("Holland").performClick()
        connectWith(validId)
        waitForText("An error has occured.")
    }

    @Test
    fun loginIdTakesUpTo16DigitsAndGoWaitsForThem() {
        val field = rule.onNode(hasSetTextAction())
        // Non-digits are dropped: the 25 characters hold 15 digits, one short of an ID, so GO
        // stays disabled.
        field.performTextReplacement("1a2b3c4d5e6f7g8h9i0j12345")
        field.assert(hasText("123456789012345"))
        rule.onNodeWithText("Enter your 16 digit login ID above").assertExists()
        rule.onNodeWithText("GO").assertIsNotEnabled()

        // Digits past the sixteenth are cut off.
        field.performTextReplacement("12345678901234567890")
        field.assert(hasText("1234567890123456"))
        rule.onNodeWithText("Tap the carrot to connect!").assertExists()
        rule.onNodeWithText("GO").assertIsEnabled()
    }

    @Test
    fun loginIdAndLocationAreKeptAcrossRelaunch() {
        waitForText("Sweden")
        rule.onNode(hasSetTextAction()).performTextReplacement(validId)
        rule.onNodeWithText("Sweden").performClick()
        rule.onNodeWithText("Japan").performClick()
        rule.activityRule.scenario.close()
        // A fresh launch restores the saved ID and the location chosen before closing.
        ActivityScenario.launch<MainActivity>(MainActivity::class.java).use {
            waitForText("Japan")
            rule.onNode(hasSetTextAction()).assert(hasText(validId))
        }
        // A saved index past the end of the list selects nothing, and GO then does nothing.
        App.context.getSharedPreferences("vpn_prefs", 0).edit().putInt("selected_location", 9).commit()
        ActivityScenario.launch<MainActivity>(MainActivity::class.java).use {
            waitForText(motd)
            rule.onNodeWithText("GO").performScrollTo().performClick()
            rule.onNodeWithText("Tap the carrot to connect!").assertExists()
        }
    }

    @Test
    fun validIdConnectsGoAgainDisconnectsAndDebugLogShowsIt() {
        waitForText("Sweden")
        // debugLines keeps growing across tests, so the count only looks at what comes after this
        // offset.
        val logStart = MainActivity.debugLines.length
        rule.onNode(hasSetTextAction()).performTextReplacement(validId)
        // A second tap while the first connect still runs is ignored.
        rule.onNodeWithText("GO").performScrollTo().performTouchInput { click(); click() }
        waitForText("Connected! Tap again to stop")
        // Exactly one "Tunnel up" line shows that the second tap did not bring up a second tunnel.
        assertEquals(1, Regex("Tunnel up").findAll(MainActivity.debugLines.substring(logStart)).count())
        val tunnel = ShadowVpnServiceBuilder.established!!
        // The server keeps the first address it gave each ID, so a second auth with the same ID
        // returns the address the app got.
        val auth = URL(StubServer.url + "auth").openConnection() as HttpURLConnection
        auth.doOutput = true
        auth.outputStream.use { it.write("code=$validId".toByteArray()) }
        val allotted = JSONObject(auth.inputStream.reader().readText()).getString("clientIp")
        // The app strips "/32" and passes prefix 32, and the shadow records "address/prefix", so
        // the text matches the server's "…/32" exactly.
        assertEquals(listOf(allotted), tunnel.addresses)
        // The descriptor stays open while the tunnel is up; closeTunnel closes it, which the check
        // after the second tap relies on.
        assertTrue(tunnel.descriptor.fileDescriptor.valid())

        rule.onNodeWithText("GO").performClick()
        waitForText("Tap the carrot to connect!")
        assertFalse(tunnel.descriptor.fileDescriptor.valid())

        rule.onNodeWithText("Show Debug Log ▼").performScrollTo().performClick()
        // The tunnel line carries the address without its "/32".
        for (line in listOf("Client v1.0", "VPN service bound", "Tunnel up: ${allotted.removeSuffix("/32")}", "Tunnel closed")) {
            rule.onNodeWithText(line, substring = true).assertExists()
        }
        rule.onNodeWithText("Hide Debug Log ▲").performClick()
        rule.onNodeWithText("Debug Log:").assertDoesNotExist()
    }

    @Test
    fun refusedIdGivesAuthenticationFailedAndNoTunnel() {
        // established outlives each test, so it is cleared to show that this test opens no
        // interface.
        ShadowVpnServiceBuilder.established = null
        waitForText("Sweden")
        // The server answers this ID with 403, and the app reports it as a failed login.
        connectWith("1234567890123456")
        waitForText("Authentication failed")
        assertNull(ShadowVpnServiceBuilder.established)
    }

    @Test
    fun backMovesTaskToBack() {
        rule.onNodeWithText("Back").performClick()
        assertTrue(shadowOf(rule.activity).isTaskMovedToBack)
    }
}
