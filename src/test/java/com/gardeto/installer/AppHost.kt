package com.gardeto.installer

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * Starts the backend stand-in on a free port with fresh data and points the app's setting at it.
 */
fun startBackend(): HttpServer = backend.startBackend(0, File("stubs/backend-data.json")).also {
    System.setProperty("installer.baseUrl", "http://127.0.0.1:${it.address.port}/")
}

/**
 * Launches the app as Android does: the device has an ANDROID_ID, and the store starts empty (it
 * outlives a test in the same JVM).
 */
fun launchApp(intent: Intent? = null): ActivityScenario<NavActivity> {
    val app = ApplicationProvider.getApplicationContext<InstallerApplication>()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    runBlocking { app.dataStore.edit { it.clear() } }
    // A phone used by touch is in touch mode, where clearing focus gives it to no other view.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    return if (intent == null) ActivityScenario.launch(NavActivity::class.java) else ActivityScenario.launch(intent)
}

fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, millis: Long = 10_000) = waitUntil(millis) { has(text) }

/** Launches the app, adds the invite inv-maple through the invites screen and opens its building. */
fun ComposeTestRule.openMaple() = launchApp().also {
    onNode(hasSetTextAction()).performTextInput("inv-maple")
    onNodeWithText("Add").performClick()
    onNodeWithText("Agree").performClick()
    waitFor("Maple Court")
    onNodeWithText("Maple Court").performClick()
    waitFor("Maple Court circuits")
}
