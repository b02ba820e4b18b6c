/*
 * Checks the data model on the plain JVM, without the host runner. It covers garage bookkeeping on
 * Building and InstallSite, InstallSite identity and expiry, Modem identity and status parsing,
 * and the string and colour resources for submission states. The fixtures share one building with
 * four garages, one of them without an id, and build circuit trees with garages at different
 * depths.
 */
package com.gardeto.installer.network.data

import com.gardeto.installer.R
import com.gardeto.installer.network.data.Circuit.CircuitType.*
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.hours
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ModelTest {
    private val north = Garage(1, "North")
    private val south = Garage(2, "South")
    private val east = Garage(3, "East")
    /**
     * Has no garage id; no circuit uses it, so it stays available.
     */
    private val loose = Garage(null, "Loose")

    /**
     * The order of the garage list is kept in results, which is why the expected lists start with
     * loose.
     */
    private fun building(circuits: List<Circuit>?, garages: List<Garage>? = listOf(loose, north, south, east)) =
        Building(1, "Maple Court", "12 Maple Street", "Springfield", "IL", "62701", circuits, garages)

    private fun site(building: Building?, inviteId: String = "inv-1") =
        InstallSite(inviteId = inviteId, status = InstallStatus.IN_PROGRESS, building = building, installId = 1, email = null)

    /**
     * Activated because the modem carries an IP address.
     */
    private fun activated(uid: String) = Circuit(uid = uid, type = Evse, modem = Modem("i", "s", ipAddress = "10.64.0.1"))

    @Test fun buildingAvailableGaragesDropsEveryGarageInUseAtAnyDepth() {
        val circuits = listOf(Circuit(type = Panel, garage = north, children = listOf(Circuit(type = Panel, garage = east))))
        // north and east are in use, east only through a nested panel, so loose and south remain
        // in their list order.
        assertEquals(listOf(loose, south), building(circuits).availableGarages())
        assertEquals(listOf<Garage>(), building(circuits, garages = null).availableGarages())
    }

    /**
     * Trace: the north panel counts, because EV1 has no IP address; the south and east panels have
     * activated EVSEs below them, and EV5 has its own. EV4's tree has no garage at all, so the
     * count is 1.
     */
    @Test fun garagesWithoutActivatedModemCountsGarageCircuitsWithNoActivatedModemBelow() {
        val circuits = listOf(
            // The Evse's modem has no IP address, so this garage counts.
            Circuit(type = Panel, garage = north, children = listOf(Circuit(uid = "BR1", type = Breaker,
                children = listOf(Circuit(uid = "EV1", type = Evse, modem = Modem("i", "s")))))),
            Circuit(type = Panel, children = listOf(Circuit(type = Panel, garage = south, children = listOf(activated("EV2"))),
                Circuit(type = Panel, garage = east, children = listOf(Circuit(type = Breaker, children = listOf(activated("EV3"))))))),
            Circuit(type = Panel, children = listOf(Circuit(uid = "EV4", type = Evse))),
            // A leaf with a garage counts its own activated modem.
            activated("EV5").copy(garage = north),
        )
        assertEquals(1, building(circuits).garagesWithoutActivatedModem())
        // With a null garage list the count is 0, even though the circuits still name garages.
        assertEquals(0, building(circuits, garages = null).garagesWithoutActivatedModem())
    }

    /**
     * inviteId, status and installId differ but the sites are equal, so distinct keeps only the
     * first. A building with buildingId 2 breaks equality.
     */
    @Test fun installSitesAreEqualByBuilding() {
        val a = site(building(listOf(Circuit(type = Panel))), "inv-1")
        val sameBuilding = site(building(listOf(Circuit(type = Panel))), "inv-2").copy(status = InstallStatus.SUBMITTED, installId = 2)
        assertEquals(a, sameBuilding)
        assertEquals(listOf(a), listOf(a, sameBuilding).distinct())
        assertNotEquals(a, site(building(listOf()).copy(buildingId = 2)))
    }

    @Test fun installSiteExpiryAvailableGaragesAndUids() {
        val now = Clock.System.now()
        // A missing expiredAt and a past instant both count as expired; only a future one does
        // not.
        assertEquals(listOf(true, true, false), listOf(null, now - 1.hours, now + 1.hours).map { site(null).copy(expiredAt = it).isExpired })

        val circuits = listOf(
            Circuit(type = Panel, garage = north, children = listOf(Circuit(uid = "EVDEEP", type = Evse))),
            Circuit(type = Panel, garage = north), Circuit(type = Panel))
        val withBuilding = site(building(circuits))
        // north, used by two panels, is removed; the other three garages keep their order.
        assertEquals(listOf(loose, south, east), withBuilding.availableGarages())
        assertEquals(listOf<Garage>(), site(null).availableGarages())
        // uidExists finds EVDEEP nested under a panel, and gives false for an unknown uid or a
        // site without a building.
        assertEquals(listOf(true, false, false),
            listOf(withBuilding to "EVDEEP", withBuilding to "EVNONE", site(null) to "EVDEEP").map { (s, uid) -> s.uidExists(uid) })
    }

    @Test fun modemsMatchOnSimAndImeiOnlyAndReadTheirStatus() {
        val modem = Modem("356938035643809", "8901260123456789012")
        // Copies that differ only in imsi, IP address or status are equal, and they collapse into
        // one element of a set.
        assertEquals(modem, modem.copy(imsi = "001010000000001", ipAddress = "10.64.0.1", status = "ACTIVATED"))
        assertEquals(setOf(modem), setOf(modem, modem.copy(status = "ACTIVATED")))
        assertNotEquals(modem, modem.copy(sim = "8901260123456789099"))
        assertNotEquals(modem, modem.copy(imei = "356938035643899"))
        // Parsing ignores case, since "ready" gives READY. An empty string or an unknown one such
        // as PENDING gives null.
        assertEquals(listOf(Modem.StatusEnum.READY, Modem.StatusEnum.SUSPENDED, null, null),
            listOf("ready", "SUSPENDED", "", "PENDING").map { Modem(status = it).status() })
    }

    @Test fun submissionMessagesAndColours() {
        // With 99 as the first argument the submission still reads in progress; only 100 reads
        // done.
        assertEquals(listOf(R.string.in_progress to R.color.in_progress, R.string.done_status to R.color.done),
            listOf(99, 100).map { Submission(it, listOf()).let { s -> s.message() to s.messageBg() } })
        val expected = mapOf(
            SubmissionProgressStatus.CREATING to (R.string.creating to R.color.in_progress),
            SubmissionProgressStatus.ATTACHING_TO_GARAGE to (R.string.attaching_to_garage to R.color.setting_primary),
            SubmissionProgressStatus.SETTING_PRIMARY to (R.string.setting_primary to R.color.setting_primary),
            SubmissionProgressStatus.ACTIVATING to (R.string.activating to R.color.setting_primary),
            SubmissionProgressStatus.DONE to (R.string.done_status to R.color.done),
            SubmissionProgressStatus.ERROR to (R.string.error_status to R.color.red),
        )
        // ATTACHING_TO_GARAGE, SETTING_PRIMARY and ACTIVATING share one colour. Building the map
        // from entries makes a status without a row fail.
        assertEquals(expected, SubmissionProgressStatus.entries.associateWith { it.message() to it.messageBg() })
    }
}
