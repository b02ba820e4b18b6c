/*
 * Each test starts a fresh local backend, opens the app with openMaple or launchApp, and works the
 * screens through visible text, content descriptions and swipes. Edits are checked in the store
 * through EverConnect.reviveInstalls, polled with waitUntil because saves land asynchronously.
 * warns tells whether a row shows its warning icon. analyticsEvents calls the logging functions
 * directly and reads Robolectric's captured log instead of launching a screen.
 */
package com.gardeto.installer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.Modem
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The building and circuit screens, the deep link, support and analytics, through NavActivity, on a
 * phone-sized screen.
 */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer

    @Before fun setUp() { server = startBackend() }
    /**
     * stopKoin lets the next test start the app's Koin context again in the same JVM.
     */
    @After fun tearDown() { stopKoin(); server.stop(0) }

    private fun has(text: String) = compose.has(text)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun openMaple() = compose.openMaple()

    /** The row's warning is its trailing icon, a second icon described by its title. */
    private fun warns(row: String) =
        compose.onAllNodesWithContentDescription(row, useUnmergedTree = true).fetchSemanticsNodes().size == 2

    @Test fun buildingScreen() {
        // The screen and its site outlive a rotation.
        openMaple().recreate()
        listOf("12 Maple Street, Springfield, IL 62701", "manager@maplecourt.example", "A garage has no activated modem",
            "Maple Court garages", "Garage South").forEach { compose.onNodeWithText(it).assertExists() }
        // "+" then a type adds a circuit of that type and opens it.
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true)).onFirst().performClick()
        click("Disconnect")
        compose.onNodeWithText("Fused").assertExists()
        click("Back")
        // A leaf circuit swipes away, a panel with children stays.
        compose.onNodeWithText("Disconnect").performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertEquals(false, has("Disconnect"))
        compose.onNodeWithText("Main panel").performTouchInput { swipeLeft() }
        compose.waitForIdle()
        compose.onNodeWithText("Main panel").assertExists()
    }

    @Test fun circuitScreen() {
        openMaple()
        compose.onNodeWithContentDescription("All changes synced").assertExists()
        assertEquals(false, warns("Main panel"))
        click("Main panel")
        // Renaming the panel and emptying its 200 field raises the row's warning and switches the
        // cloud icon to Unsynced changes, while the new name already reaches the store.
        compose.onNode(hasSetTextAction() and hasText("Main panel")).performTextReplacement("Feeder")
        compose.onNode(hasSetTextAction() and hasText("200")).performTextReplacement("")
        click("Back")
        assertEquals(true, warns("Feeder"))
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Unsynced changes").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Feeder", runBlocking { EverConnect.reviveInstalls() }.single().building!!.circuits!![0].nickname)
        click("Feeder")
        // Once emptied, the field is found by its Amperage label. A value there plus a phase
        // choice clears the warning, and the store then holds SinglePhase.
        compose.onNode(hasSetTextAction() and hasText("Amperage")).performTextInput("150")
        click("SinglePhase")
        click("Back")
        assertEquals(false, warns("Feeder"))
        compose.waitUntil(5_000) {
            runBlocking { EverConnect.reviveInstalls() }.single().building!!.circuits!![0].phaseType == Circuit.PhaseType.SinglePhase
        }
        // A SIM and IMEI typed on a circuit without a modem give it one.
        click("Annex panel")
        click("Charger 2")
        compose.onNode(hasSetTextAction() and hasText("SIM")).performTextInput("8901260123456789012")
        compose.onNode(hasSetTextAction() and hasText("IMEI")).performTextInput("356938035643809")
        click("Back")
        compose.waitUntil(5_000) {
            // circuits[1].children[0] is Charger 2 under the Annex panel, and the modem is built
            // with the IMEI first, then the SIM.
            runBlocking { EverConnect.reviveInstalls() }.single().building!!.circuits!![1].children[0].modem ==
                Modem("356938035643809", "8901260123456789012")
        }
    }

    @Test fun circuitChildren() {
        openMaple()
        click("Annex panel")
        // The sheet offers only the allowed types; a tap adds the child and opens it.
        compose.onNodeWithContentDescription("Add").performClick()
        // For every circuit type, its name must show in the sheet exactly when a Panel allows it
        // as a child.
        Circuit.CircuitType.entries.forEach { assertEquals(it.name, it in Circuit.CircuitType.Panel.allowedChildTypes(), has(it.name)) }
        click("Transformer")
        // Typed values show in their boxes.
        listOf("Input voltage", "Output voltage", "Efficiency").forEach {
            compose.onNode(hasSetTextAction() and hasText(it)).performTextInput("95")
        }
        // The three boxes found by their labels now all read 95, so each keeps its own typed
        // value.
        compose.onAllNodes(hasSetTextAction() and hasText("95")).assertCountEquals(3)
        click("Back")
        // Deleting asks first: Cancel keeps the child in view, Delete removes it.
        compose.onNodeWithText("Transformer").performTouchInput { swipeLeft() }
        click("Cancel")
        compose.onNodeWithText("Transformer").assertIsDisplayed()
        compose.onNodeWithText("Transformer").performTouchInput { swipeLeft() }
        compose.onNodeWithText("Delete Transformer?").assertExists()
        click("Delete")
        compose.waitForIdle()
        assertEquals(false, has("Transformer"))
    }

    /** On a short phone, a panel's lower children and the building's lower sections scroll into reach. */
    @Test @Config(qualifiers = "w411dp-h470dp") fun shortScreenScrolls() {
        openMaple()
        click("Main panel")
        compose.onRoot().performTouchInput { swipeUp() }
        click("Node 1")
        compose.onNode(hasSetTextAction() and hasText("SIM")).assertExists()
        click("Back")
        click("Back")
        compose.onRoot().performTouchInput { swipeUp() }
        compose.onNodeWithText("Garage South").assertIsDisplayed()
    }

    /**
     * Charger 2 shows the note while no circuit above it has a garage. Attaching Garage South to
     * the Annex panel clears the note, and removing it brings the note back.
     */
    @Test fun garageAttachAndRemove() {
        val note = "Needs a parent circuit with an attached garage"
        openMaple()
        click("Annex panel")
        click("Charger 2")
        compose.onNodeWithText(note).assertExists()
        click("Back")
        click("Attach garage")
        click("Garage South")
        compose.onNodeWithText("Garage South").assertExists()
        click("Charger 2")
        assertEquals(false, has(note))
        click("Back")
        click("Back")
        // With the garage attached, the building's modem warning reads in the plural form.
        compose.onNodeWithText("Some garages have no activated modem").assertExists()
        click("Annex panel")
        click("Garage")
        click("Remove garage")
        compose.onNodeWithText("Attach garage").assertExists()
        click("Charger 2")
        compose.onNodeWithText(note).assertExists()
    }

    /**
     * A link on the expected host prefills the field with the invite id, while one on another host
     * leaves the field without it.
     */
    @Test fun deepLinkPrefillsTheInvite() {
        val app = ApplicationProvider.getApplicationContext<InstallerApplication>()
        fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, NavActivity::class.java)
        launchApp(link("https://appvendor.example/invite/inv-cedar")).use {
            compose.onNode(hasSetTextAction() and hasText("inv-cedar")).assertExists()
        }
        launchApp(link("https://elsewhere.example/invite/inv-cedar")).use {
            compose.onNode(hasSetTextAction()).assertExists()
            assertEquals(false, has("inv-cedar"))
        }
    }

    /**
     * Robolectric records the started activity, so the tap can be checked as an ACTION_DIAL intent
     * with a tel: URI.
     */
    @Test fun supportNumberDials() {
        launchApp()
        click("555-0100")
        val intent = shadowOf(ApplicationProvider.getApplicationContext<InstallerApplication>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals(Uri.parse("tel:555-0100"), intent.data)
    }

    @Test fun analyticsEvents() {
        InstallerApplication.logScreen("Building", this)
        InstallerApplication.logButton("finalize", "Finalize", "Building", this)
        // The events are read from the log under this tag. screen_class takes the simple class
        // name of the object passed in, and session_id only has to be present.
        val logs = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        val screen = logs.single { it.startsWith("screen_view ") }
        val button = logs.single { it.startsWith("select_content ") }
        listOf("screen_name=Building", "screen_class=ScreensTest", "session_id=").forEach { assertTrue(screen, it in screen) }
        listOf("item_id=finalize", "item_name=Finalize", "screen_name=Building", "screen_class=ScreensTest")
            .forEach { assertTrue(button, it in button) }
    }
}
