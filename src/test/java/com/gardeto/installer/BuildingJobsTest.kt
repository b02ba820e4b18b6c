package com.gardeto.installer

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.gardeto.installer.network.data.InstallStatus
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.annotation.Config
import java.net.URL

/**
 * The building's jobs that go through the backend: save to cloud, finalize and follow the
 * submission, modem activation. An exception left uncaught in a coroutine fails the test (the
 * compose rule collects them), as it would end the app on a phone.
 */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BuildingJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer

    @Before fun setUp() { server = startBackend() }
    @After fun tearDown() { stopKoin(); server.stop(0) }

    private fun waitFor(text: String, millis: Long = 10_000) = compose.waitFor(text, millis)
    private fun waitForIcon(description: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    private fun openMaple() = compose.openMaple()

    @Test fun saveSendsTheEditedReport() {
        openMaple()
        compose.onNodeWithText("Annex panel").performClick()
        compose.onNode(hasSetTextAction() and hasText("Annex panel")).performTextReplacement("Annex panel B")
        compose.onNodeWithText("Back").performClick()
        waitForIcon("Unsynced changes")
        compose.onNodeWithText("Save").performClick()
        waitForIcon("All changes synced")
        val site = URL("http://127.0.0.1:${server.address.port}/invites/inv-maple/site").readText()
        assertTrue(site, "\"Annex panel B\"" in site)
    }

    @Test fun finalizeSubmitsAndFollowsTheSubmission() {
        openMaple()
        compose.onNodeWithText("Finalize").performClick()
        compose.onNodeWithText("Yes, finalize").performClick()
        waitFor("Latest submission")
        assertEquals(InstallStatus.SUBMITTED, runBlocking { EverConnect.reviveInstalls() }.single().status)
        compose.onNodeWithText("In progress").performClick()
        waitFor("Garage North")
        listOf("Garage South", "Charger 1", "Node 1").forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(4, compose.onAllNodes(hasText("Attaching to garage")).fetchSemanticsNodes().size)
        // Pull to refresh, even below the cards, asks again, well before the 10 s poll would.
        compose.onRoot().performTouchInput { swipeDown(startY = bottom * 0.75f) }
        waitFor("Setting primary", 5_000)
        compose.onNodeWithText("Back").performClick()
        server.stop(0)
        compose.onNodeWithText("Finalize").performClick()
        compose.onNodeWithText("Yes, finalize").performClick()
        waitFor("Circuit validation failed")
        compose.onNodeWithText("OK").performClick()
        // The 10 s poll fails too.
        waitFor("Unable to fetch submission status", 15_000)
    }

    @Test fun modemActivationShowsTheIpAddress() {
        // The scan that starts the lookup can't run on the host, so the test asks the lookup of the
        // view model the screens use, the one Koin hands NavActivity.
        loadKoinModules(module { single { InstallerViewModel(get()) } })
        openMaple()
        val viewModel = GlobalContext.get().get<InstallerViewModel>()
        val charger = viewModel.selectedSite.value!!.building!!.circuits!!.flatMap { it.allChildren() }.first { it.uid == "EVMAP1" }
        val lookup = viewModel.fetchModemActivation(charger)
        compose.waitUntil(10_000) { compose.waitForIdle(); lookup.value?.loading == false }
        compose.onNodeWithText("Main panel").performClick()
        compose.onNodeWithText("Breaker 1").performClick()
        compose.onNodeWithText("Charger 1").performClick()
        waitFor("IP: 10.64.0.1")
    }
}
