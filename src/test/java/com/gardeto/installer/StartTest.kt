/*
 * Runs one host test in which the empty Compose rule, which owns no activity, attaches to the
 * NavActivity that ActivityScenario launches. The assertions and the screenshot run inside
 * onActivity, after waitForIdle has let Compose settle.
 */
package com.gardeto.installer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on its host: the device gets an ANDROID_ID, Android starts InstallerApplication
 * from the manifest and then NavActivity; the settled screen is saved as target/start.png.
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Clears the global Koin context after the test, so a later test in the same process that
     * starts Koin does not find one already running.
     */
    @After fun tearDown() = stopKoin()

    @Test fun startShowsTheInvitesScreen() {
        val app = ApplicationProvider.getApplicationContext<InstallerApplication>()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        ActivityScenario.launch(NavActivity::class.java).onActivity { activity ->
            compose.waitForIdle()
            compose.onNodeWithText(app.getString(R.string.invite)).assertExists()
            compose.onNodeWithText(app.getString(R.string.support)).assertExists()
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. ARGB_8888 keeps alpha, and PNG is
            // lossless, so the quality argument of 100 has no effect.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
