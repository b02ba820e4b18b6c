package com.gardeto.installer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin

@RunWith(HostRunner::class)
class InvitesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer

    @Before fun setUp() { server = startBackend() }
    @After fun tearDown() { stopKoin(); server.stop(0) }

    @Test fun addInviteFromLink() {
        launchApp()
        compose.onNode(hasSetTextAction()).performTextInput("https://appvendor.example/invite/inv-maple")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Agree").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Maple Court")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("inv-maple"), runBlocking { EverConnect.reviveInvites() })
    }
}
