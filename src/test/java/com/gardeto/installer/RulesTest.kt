/*
 * Exercises InstallerViewModel, EverConnect's store, the QR parsers, InstantSerializer and
 * InstallerNetwork's error mapping directly, against the local backend but without launching an
 * activity. setUp clears the datastore itself, because launchApp, which normally does this, never
 * runs here. settle is how a test waits for the view model's coroutines and main-thread posts
 * before reading its state.
 */
package com.gardeto.installer

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.gardeto.installer.CloudStatus.SyncedCloud
import com.gardeto.installer.CloudStatus.UpdateCloud
import com.gardeto.installer.network.InstallerNetwork
import com.gardeto.installer.network.InstantSerializer
import com.gardeto.installer.network.data.Circuit
import com.gardeto.installer.network.data.NetworkError
import com.gardeto.installer.utils.parseEvseQRCode
import com.gardeto.installer.utils.parseModemQRCode
import com.gardeto.installer.utils.parseSnQRCode
import com.google.gson.stream.JsonReader
import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.ClientRequestException
import java.io.StringReader
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class RulesTest {
    private lateinit var server: HttpServer

    /**
     * The datastore outlives a test in the same JVM, so a leftover invite or install would change
     * the revive results below.
     */
    @Before fun setUp() {
        server = startBackend()
        runBlocking { ApplicationProvider.getApplicationContext<InstallerApplication>().dataStore.edit { it.clear() } }
    }

    @After fun tearDown() { stopKoin(); server.stop(0) }

    /** Waits for the view model's launched work, then delivers what it posted. */
    private fun InstallerViewModel.settle() {
        // Joins only the jobs that are children of the scope at this moment, and work launched
        // after toList is not waited for. Idling the main looper then runs the main-thread tasks
        // already queued.
        runBlocking { viewModelScope.coroutineContext.job.children.toList().joinAll() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * VALID_DOMAINS entries are joined straight onto invite/, so the forms cover each domain, an
     * http link padded with whitespace, a bare path and a bare id. Resetting selectedSite each
     * round keeps a previous link's result from passing.
     */
    @Test fun inviteLinksAreStrippedToTheirId() {
        val vm = InstallerViewModel(InstallerNetwork())
        val links = VALID_DOMAINS.map { "https://${it}invite/inv-maple" } +
            listOf(" http://appvendor.example/invite/inv-maple \n", "invite/inv-maple", "inv-maple")
        links.forEach { link ->
            vm.selectedSite.value = null
            vm.getInstallSite(link)
            vm.settle()
            assertEquals(link, "inv-maple", vm.selectedSite.value?.inviteId)
        }
    }

    @Test fun evseNeedsAGarageOnlyUnderATopCircuitWithoutOne() {
        val vm = InstallerViewModel(InstallerNetwork())
        // With no site selected, any id is answered with true.
        assertTrue(vm.doesEvseNeedGarage("no site yet"))
        val site = runBlocking { InstallerNetwork().getInstallSite("inv-maple") }
        vm.selectedSite.value = site
        // Top circuits and all their descendants are keyed by uid, so both panels and nested
        // chargers can be looked up.
        val byUid = site.building!!.circuits!!.flatMap { listOf(it) + it.allChildren() }.associateBy { it.uid }
        // EVMAP2 is expected to need a garage; EVMAP1, PAMAP2 and a null id are not.
        assertEquals(listOf(true, false, false, false),
            listOf("EVMAP2", "EVMAP1", "PAMAP2").map { vm.doesEvseNeedGarage(byUid[it]!!.id) } + vm.doesEvseNeedGarage(null))
    }

    @Test fun saveToModelSavesOnlyAChangedCircuitOrBuilding() {
        val vm = InstallerViewModel(InstallerNetwork())
        // The site is stored first, so the final revive reads it back with whatever saveToModel
        // wrote.
        val site = runBlocking { InstallerNetwork().getInstallSite("inv-maple").also { EverConnect.save(it) } }
        vm.selectedSite.value = site
        val building = site.building!!
        val panel = building.circuits!![0]
        val steps = listOf<Pair<() -> Unit, Any>>({} to panel, {} to building,
            { panel.nickname = "Renamed" } to panel,
            { building.circuits = building.circuits!! + Circuit(type = Circuit.CircuitType.Unknown) } to building)
        // Each step resets the status to SyncedCloud, so a step shows UpdateCloud only because of
        // its own save.
        val statuses = steps.map { (change, element) ->
            vm.cloudStatus.value = SyncedCloud
            change()
            vm.saveToModel(element)
            vm.settle()
            vm.cloudStatus.value
        }
        assertEquals(listOf(SyncedCloud, SyncedCloud, UpdateCloud, UpdateCloud), statuses)
        val stored = runBlocking { EverConnect.reviveInstalls() }.single().building!!.circuits!!
        // The stored building keeps the renamed first circuit, and its three top circuits are the
        // fetched two plus the appended Unknown one.
        assertEquals("Renamed" to 3, stored[0].nickname to stored.size)
    }

    @Test fun chargerQrCodesGiveTheLastPathSegmentOfAGardetoHost() {
        val cases = mapOf(
            "https://charge.gardeto.example/charge/SN-0001" to "SN-0001",
            "https://charge.gardeto.example/charge/SN-0001/" to "",
            "https://charge.other.example/charge/SN-0001" to null,
            "charge.gardeto.example/charge/SN-0001" to null,
        )
        // Both parsers must give the same results: the last segment for the expected host, an
        // empty string after a trailing slash, and null for another host or a link without a
        // scheme.
        listOf(String::parseSnQRCode, String::parseEvseQRCode).forEach { parse ->
            cases.forEach { (text, expected) -> assertEquals(text, expected, parse(text)) }
        }
    }

    @Test fun modemQrCodesNeedBothKeysAndLoseTheirSpaces() {
        assertEquals(mapOf("IMEI" to "356938035643809", "SIM" to "8901260123456789012"),
            "IMEI: 356938035643809\nSIM: 8901 2601 2345 6789 012".parseModemQRCode())
        // Each null case carries only one of the two keys, with no space after its colon.
        assertEquals(listOf(null, null), listOf("IMEI:356938035643809", "SIM:8901260123456789012").map { it.parseModemQRCode() })
    }

    /**
     * Saving appends ids not already stored, in order, and drops repeats within the same list.
     * After every id is deleted, a new save starts the list afresh.
     */
    @Test fun inviteIdsKeepTheirOrderWithoutRepeatsAndCanAllBeDeleted() = runBlocking {
        EverConnect.save(listOf("a", "b"))
        EverConnect.save(listOf("b", "c", "c"))
        assertEquals(listOf("a", "b", "c"), EverConnect.reviveInvites())
        EverConnect.delete(listOf("a", "b", "c"))
        assertEquals(listOf<String>(), EverConnect.reviveInvites())
        EverConnect.save(listOf("d"))
        assertEquals(listOf("d"), EverConnect.reviveInvites())
    }

    @Test fun anInstallReplacesTheOneWithTheSameInstallIdAndKeepsItsDates() = runBlocking {
        val maple = InstallerNetwork().getInstallSite("inv-maple")
        EverConnect.save(maple)
        EverConnect.save(InstallerNetwork().getInstallSite("inv-cedar").copy(expiredAt = null))
        EverConnect.save(maple.copy(email = "new@maple.example"))
        // Re-saving install 101 replaces it and moves it after 102. Cedar's expiredAt, cleared to
        // null, is stored as null.
        assertEquals(listOf(Triple(102, null, "facilities@cedarplaza.example"), Triple(101, maple.expiredAt, "new@maple.example")),
            EverConnect.reviveInstalls().map { Triple(it.installId, it.expiredAt, it.email) })
    }

    @Test fun unreadableInstantTextGivesNull() {
        // Text that is not an instant reads as null instead of throwing.
        assertNull(InstantSerializer().read(JsonReader(StringReader("\"next tuesday\""))))
    }

    /**
     * The unknown invite's 404 turns into a NetworkError carrying the message and code, while the
     * validation's 403 stays Ktor's ClientRequestException. runCatching around runBlocking
     * captures whichever is thrown.
     */
    @Test fun onlyA404BecomesANetworkError() {
        val network = InstallerNetwork()
        assertEquals(NetworkError("invite not found", 404),
            runCatching { runBlocking { network.getInstallSite("inv-none") } }.exceptionOrNull())
        val refused = runCatching { runBlocking { network.validateIntegrityToken("challenge", "device", "token") } }.exceptionOrNull()
        assertEquals(403, (refused as ClientRequestException).response.status.value)
    }
}
