package com.raldeza.rapidrabbitvpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        StubServer.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsMotdAndStandInLocations() {
        waitForText("Hop on! Servers in Sweden, Germany, Japan and Canada. Status and help: link")
        rule.onNodeWithText("Sweden").performClick()
        for (location in listOf("Germany", "Japan", "Canada")) rule.onNodeWithText(location).assertExists()
    }
}
