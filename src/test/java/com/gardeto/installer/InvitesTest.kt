/*
 * Each test drives NavActivity against a fresh local backend, finding and tapping views by their
 * visible text through the compose rule. After each step it checks the app's store through
 * EverConnect's revive calls. standIn changes the backend's config or data directly over HTTP
 * between launches. restartWith seeds the store between two launches, because launchApp empties
 * it. stopKoin in tearDown lets the next test's launch start the app's dependencies again in the
 * same JVM.
 */
package com.gardeto.installer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardeto.installer.network.InstallerNetwork
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/**
 * The start-up checks and the invites jobs: update check, integrity check, adding invites, the
 * invites list and the offline store. An exception left uncaught in a coroutine fails the test (the
 * compose rule collects them), as it would end the app on a phone: so the unknown invite, whose 404
 * becomes a NetworkError, shows that the app stays up.
 */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InvitesTest {
    /**
     * The empty rule launches nothing itself: the tests start NavActivity through
     * ActivityScenario, and the rule finds the composition that activity hosts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer

    /**
     * A new server on a free port with freshly loaded data means a config or report PUT made by
     * one test never reaches the next.
     */
    @Before fun setUp() { server = startBackend() }
    @After fun tearDown() { stopKoin(); server.stop(0) }

    private fun has(text: String) = compose.has(text)
    private fun waitFor(text: String) = compose.waitFor(text)
    /**
     * invites() gives the stored invite ids in their stored order, and sites() gives the invite id
     * of each stored install, so comparing both lists shows whether ids and sites stay aligned.
     */
    private fun invites() = runBlocking { EverConnect.reviveInvites() }
    private fun sites() = runBlocking { EverConnect.reviveInstalls() }.map { it.inviteId }

    /**
     * Sends one request to the test server and returns the response body as text. Reading
     * inputStream is what sends the request, and a status of 400 or more makes HttpURLConnection
     * throw, so a refused call fails the test.
     */
    private fun standIn(path: String, method: String = "GET", body: String? = null): String =
        (URL("http://127.0.0.1:${server.address.port}$path").openConnection() as HttpURLConnection).run {
            requestMethod = method
            // doOutput must be set before outputStream is asked for, and it is set only when a
            // body is given.
            body?.let { doOutput = true; outputStream.use { out -> out.write(it.toByteArray()) } }
            inputStream.bufferedReader().readText()
        }

    /** Starts the app once (which empties its store), stores [invites], then starts it again. */
    private fun restartWith(vararg invites: String): ActivityScenario<NavActivity> {
        // launchApp clears the store, so it has to run and close before the ids are saved. The
        // second launch calls ActivityScenario directly, so the seeded ids survive.
        launchApp().close()
        runBlocking { EverConnect.save(invites.toList()) }
        return ActivityScenario.launch(NavActivity::class.java)
    }

    /**
     * Types the invite into the screen's only text field, taps Add, answers the following dialog
     * with answer, then waits until a node reading exactly Invite is present before the next step.
     */
    private fun add(invite: String, answer: String = "Agree") {
        compose.onNode(hasSetTextAction()).performTextInput(invite)
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText(answer).performClick()
        waitFor("Invite")
    }

    /**
     * The update gate appears when oldestCompatibleVersion is 17 and is gone when it is 16, with
     * the same stored invite in both launches.
     */
    @Test fun updateCheck() {
        val url = "https://test.appvendor.example/install/app-release.apk"
        standIn("/config", "PUT", """{"oldestCompatibleVersion": "17", "updateUrl": "$url"}""")
        restartWith("inv-cedar").use {
            waitFor("Update required")
            compose.onNodeWithText("Update").performClick()
            // Robolectric records started activities instead of running them, so the Update tap
            // shows up here as an ACTION_VIEW intent carrying the config's URL, while the site
            // stays hidden behind the gate.
            val started = shadowOf(ApplicationProvider.getApplicationContext<InstallerApplication>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
            assertEquals(false, has("Cedar Plaza"))
        }
        // The store is not cleared before this launch, so the same stored inv-cedar now loads,
        // which shows the gate no longer blocks.
        standIn("/config", "PUT", """{"oldestCompatibleVersion": "16", "updateUrl": "$url"}""")
        ActivityScenario.launch(NavActivity::class.java)
        waitFor("Cedar Plaza")
        assertEquals(false, has("Update required"))
    }

    /**
     * The backend refuses token validation, so the connection error shows, Retry meets the same
     * refusal, and no API key is ever set.
     */
    @Test fun integrityCheckFailsAndOffersRetry() {
        launchApp()
        waitFor("We are having trouble connecting")
        compose.onNodeWithText("Retry").performClick()
        waitFor("We are having trouble connecting")
        assertNull(GlobalContext.get().get<InstallerNetwork>().xApiKey)
    }

    /**
     * Disagree stores nothing for inv-cedar. inv-old and inv-unknown are not kept either: the
     * unknown invite's 404 must not end the app. The full link is cut down to inv-maple, so it is
     * the only stored id.
     */
    @Test fun addInvite() {
        launchApp()
        add("inv-cedar", "Disagree")
        add("inv-old")
        add("inv-unknown")
        add("https://appvendor.example/invite/inv-maple")
        waitFor("Maple Court")
        assertEquals(listOf("inv-maple"), invites())
        // An agreed invite is appended, so both lists keep the order in which invites were added.
        add("inv-cedar")
        waitFor("Cedar Plaza")
        assertEquals(listOf("inv-maple", "inv-cedar"), invites())
        assertEquals(listOf("inv-maple", "inv-cedar"), sites())
        assertEquals(false, has("Old Depot"))
        // Re-adding inv-maple moves its site to the end of sites() and leaves one Maple Court row.
        // The store changes asynchronously, hence the polling, and waitForIdle lets the list
        // recompose before the rows are counted.
        add("inv-maple")
        compose.waitUntil(10_000) { sites() == listOf("inv-cedar", "inv-maple") }
        compose.waitForIdle()
        compose.onAllNodesWithText("Maple Court").assertCountEquals(1)
    }

    @Test fun invitesList() {
        // inv-old is seeded directly, so unlike in addInvite its expired site shows, under Expired
        // invites.
        restartWith("inv-maple", "inv-cedar", "inv-old")
        listOf("Invites", "Expired invites", "Maple Court", "Cedar Plaza").forEach { waitFor(it) }
        waitFor("Old Depot")
        // Swiping a current invite left removes it from both the invite ids and the stored sites.
        compose.onNodeWithText("Cedar Plaza").performTouchInput { swipeLeft() }
        compose.waitUntil(10_000) { !has("Cedar Plaza") }
        assertEquals(listOf("inv-maple", "inv-old"), invites())
        assertEquals(listOf("inv-maple", "inv-old"), sites())
        // The first tap on the expired invite is dismissed with OK and keeps it. The second is
        // answered with Remove and deletes it everywhere.
        compose.onNodeWithText("Old Depot").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Old Depot").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(10_000) { !has("Old Depot") }
        assertEquals(listOf("inv-maple"), invites())
        assertEquals(listOf("inv-maple"), sites())
        compose.onNodeWithText("Maple Court").performClick()
        waitFor("12 Maple Street, Springfield, IL 62701")
    }

    /**
     * The first launch stores Maple's site. Only the id inv-cedar is then saved, so Cedar must be
     * fetched while Maple should come from the store.
     */
    @Test fun offlineStore() {
        launchApp().use {
            add("inv-maple")
            waitFor("Maple Court")
        }
        runBlocking { EverConnect.save(listOf("inv-cedar")) }
        // Were the stored site fetched again instead, its new name would show.
        standIn("/invites/inv-maple/report", "PUT", standIn("/invites/inv-maple/site").replace("Maple Court", "Maple Hall"))
        ActivityScenario.launch(NavActivity::class.java).use {
            waitFor("Cedar Plaza")
            waitFor("Maple Court")
            // The fetched Cedar site is appended after the stored Maple site.
            assertEquals(listOf("inv-maple", "inv-cedar"), sites())
        }
        // Offline, the remote settings fetch fails and the stored sites still come back.
        server.stop(0)
        ActivityScenario.launch(NavActivity::class.java)
        waitFor("Cedar Plaza")
        compose.onNodeWithText("Maple Court").performClick()
        waitFor("12 Maple Street, Springfield, IL 62701")
    }
}
