/*
 * Checks Circuit's rules on the host, mostly as tables of cases built from small helpers, where
 * each assertion message names the type and flag of its row. The tests cover required and offered
 * fields, allowed child types, how needsChanges walks a circuit and then its subtree, the order in
 * which tree walks collect uids, children and garages, and how modems, uids and shown names are
 * derived. Each test builds its own circuits, so no state passes between tests.
 */
package com.gardeto.installer.network.data

import com.gardeto.installer.network.data.Circuit.CircuitType
import com.gardeto.installer.network.data.Circuit.CircuitType.*
import com.gardeto.installer.network.data.Circuit.InputField
import com.gardeto.installer.network.data.Circuit.InputField.*
import com.gardeto.installer.network.data.Circuit.NeedsChanges
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import com.gardeto.installer.HostRunner

/** On the host: generateUid's kotlin.random probes android.os.Build, which a plain JVM test would break for later host tests. */
@RunWith(HostRunner::class)
class CircuitTest {
    @After fun tearDown() = stopKoin()

    /**
     * Counts as activated because it carries an IP address; modemActivation is true only for a
     * modem like this one.
     */
    private val activated = Modem("imei", "sim", ipAddress = "10.64.0.1")

    /**
     * evse() has a serial number, so with a garage it meets both of Evse's required fields;
     * evse(null) lacks serialNumber.
     */
    private fun evse(serial: String? = "SN") = Circuit(type = Evse, serialNumber = serial)
    /**
     * With no children, panel() fails its required children field; phase type is set and amperage
     * defaults to 100, so the other two Panel requirements are met.
     */
    private fun panel(vararg children: Circuit, amperage: Int? = 100) =
        Circuit(type = Panel, phaseType = Circuit.PhaseType.ThreePhase, amperage = amperage, children = children.toList())

    /**
     * The table shows the order of the checks. A panel with a null amperage and a failing child
     * reports SelfNeedsChanges, not ChildNeedsChanges. A failing EVSE two levels down still
     * reports ChildNeedsChanges. Because garage is required for Evse, hasGarage=false turns
     * panel(evse()) from None into ChildNeedsChanges.
     */
    @Test fun needsChangesChecksSelfFirstThenTheWholeSubtreeWithTheSameGarageFlag() {
        val cases = listOf(
            Triple(Circuit(type = Unknown), false, NeedsChanges.None),
            // A blank nickname is never required; an empty serial passes, only a null one fails.
            Triple(Circuit(type = EverMeter, nickname = " ", serialNumber = ""), false, NeedsChanges.None),
            Triple(Circuit(type = EverMeter), false, NeedsChanges.SelfNeedsChanges),
            Triple(evse(), true, NeedsChanges.None),
            Triple(evse(), false, NeedsChanges.SelfNeedsChanges),
            Triple(panel(), true, NeedsChanges.SelfNeedsChanges),
            Triple(panel(evse(null), amperage = null), true, NeedsChanges.SelfNeedsChanges),
            Triple(panel(evse()), true, NeedsChanges.None),
            Triple(panel(evse()), false, NeedsChanges.ChildNeedsChanges),
            Triple(panel(Circuit(type = Breaker, phaseType = Circuit.PhaseType.SinglePhase, amperage = 40, children = listOf(evse(null)))), true, NeedsChanges.ChildNeedsChanges),
        )
        cases.forEach { (circuit, hasGarage, expected) ->
            assertEquals("${circuit.type} hasGarage=$hasGarage", expected, circuit.needsChanges(hasGarage))
        }
    }

    /**
     * Each row holds the required fields, the offered fields and the allowed child types, in the
     * order the methods return them, since the lists are compared with equals.
     */
    @Test fun fieldsAndChildTypesPerType() {
        val expected = mapOf(
            Panel to Triple(listOf(phaseType, amperage, children), listOf(nickname, phase, phaseType, amperage, voltage, adjustmentFactor, garage, children), listOf(Transformer, Breaker, Panel, Evse, EverNode, EverMeter, Disconnect)),
            Breaker to Triple(listOf(phaseType, amperage, children), listOf(nickname, phase, phaseType, amperage, main, adjustmentFactor, children), listOf(Breaker, Panel, Evse, EverNode, Disconnect, Transformer)),
            Evse to Triple(listOf(serialNumber, garage), listOf(nickname, serialNumber, qrCode, modem, phase, powerType), listOf()),
            Unknown to Triple(listOf(), listOf(), listOf()),
            Disconnect to Triple(listOf(children), listOf(nickname, fused, children), listOf(DCPowerCabinet, Panel)),
            DCPowerCabinet to Triple(listOf(children), listOf(nickname, powerFactor, efficiency, children), listOf(Evse, EverNode)),
            // Switchgear requires phase type and amperage that its form does not offer (reported).
            Switchgear to Triple(listOf(phaseType, amperage, children), listOf(nickname, children), listOf(Transformer, Breaker, Panel, Disconnect, EverMeter)),
            Transformer to Triple(listOf(children), listOf(nickname, inputVoltage, outputVoltage, efficiency, children), listOf(Breaker, Panel)),
            EverMeter to Triple(listOf(serialNumber), listOf(nickname, serialNumber), listOf()),
            EverNode to Triple(listOf(garage), listOf(nickname, serialNumber, modem), listOf()),
        )
        // Ties the table to the enum, so a CircuitType added without a row fails here.
        assertEquals(CircuitType.entries.toSet(), expected.keys)
        expected.forEach { (type, fields) ->
            val circuit = Circuit(type = type)
            assertEquals("$type required", fields.first, circuit.requiredFields())
            assertEquals("$type possible", fields.second, circuit.possibleFields())
            assertEquals("$type children", fields.third, type.allowedChildTypes())
        }
    }

    @Test fun onlyLeavesMayBeDeleted() {
        // A childless EVSE may be deleted; a panel with one child may not.
        assertEquals(listOf(true, false), listOf(evse(), panel(evse())).map { it.deleteAllowed() })
    }

    /**
     * A non-empty IMEI with an empty SIM still creates a modem; only two empty strings clear it to
     * null.
     */
    @Test fun setModemDropsItOnlyWhenBothValuesAreEmpty() {
        val circuit = evse()
        circuit.setModem("356938035643809", "")
        assertEquals(Modem("356938035643809", ""), circuit.modem)
        val kept = circuit.modem
        circuit.setModem("", "8901260123456789012")
        // The second call keeps the same instance, so the modem is changed in place rather than
        // replaced.
        assertSame(kept, circuit.modem)
        assertEquals(Modem("", "8901260123456789012"), circuit.modem)
        circuit.setModem("", "")
        assertNull(circuit.modem)
    }

    @Test fun modemActivationNeedsAnIpAddress() {
        // Neither a missing modem nor a modem without an IP address counts as activated.
        assertEquals(listOf(false, false, true),
            listOf(null, Modem("imei", "sim"), activated).map { Circuit(type = Evse, modem = it).modemActivation() })
    }

    /**
     * a is built without a uid, and it is absent from both uid lists, while its child EVA001 is
     * still reached.
     */
    @Test fun uidsAndChildrenWalkTheTreeInOrder() {
        val a1 = Circuit(uid = "EVA001", type = Evse, modem = activated, garage = Garage(2, "South"))
        val a = Circuit(type = Breaker, garage = Garage(1, "North"), children = listOf(a1))
        val b = Circuit(uid = "EVB001", type = Evse, modem = Modem("imei2", "sim2"))
        val root = Circuit(uid = "PAROOT", type = Panel, modem = activated, garage = Garage(1, "North"), children = listOf(a, b))
        assertEquals(listOf("PAROOT", "EVA001", "EVB001"), root.allUids())
        // EVB001 drops out because its modem has no IP address; PAROOT and EVA001 both carry one.
        assertEquals(listOf("PAROOT", "EVA001"), root.allUids(withActivatedModem = true))
        // The root itself is left out, and its direct children a and b come before the grandchild
        // a1. allUids gives EVA001 before EVB001, so the two walks do not share an order.
        assertEquals(listOf(a, b, a1), root.allChildren())
        // The duplicate 1 from the root and a is kept, then a1 adds 2; b has no garage and adds
        // nothing.
        assertEquals(listOf(1, 1, 2), root.allGaragesInUse())
    }

    /**
     * a1 and b share the id "x"; a1 is found because the search goes into the Breaker before it
     * reaches b, and it checks the root before any child.
     */
    @Test fun findCircuitByGoesDepthFirstAndMatchesANullId() {
        val a1 = Circuit(id = "x", type = Evse)
        val b = Circuit(id = "x", type = Evse)
        val root = Circuit(type = Panel, children = listOf(Circuit(type = Breaker, children = listOf(a1)), b))
        assertSame(root, root.findCircuitBy(root.id))
        assertSame(a1, root.findCircuitBy("x"))
        // A null result here shows that each circuit built without an id still has a non-null one.
        // Once b's id is set to null, findCircuitBy(null) returns b, so null is matched like any
        // other value.
        assertNull(root.findCircuitBy(null))
        b.id = null
        assertSame(b, root.findCircuitBy(null))
    }

    /**
     * Unknown shares the EV prefix with Evse. The four trailing characters are random, so each
     * type is drawn 50 times, and only their count and their A-Z, 0-9 alphabet are checked.
     */
    @Test fun generateUidIsThePrefixAndFourCharactersOfTheAlphabet() {
        val prefixes = mapOf(Panel to "PA", Breaker to "BR", Evse to "EV", Unknown to "EV", Disconnect to "DI",
            DCPowerCabinet to "PC", Switchgear to "SW", Transformer to "TR", EverMeter to "EM", EverNode to "EN")
        prefixes.forEach { (type, prefix) ->
            repeat(50) {
                val uid = Circuit.generateUid(type)
                assertTrue(uid, Regex("$prefix[A-Z0-9]{4}").matches(uid))
            }
        }
    }

    /**
     * A null or whitespace-only nickname falls back to the type's name, here DCPowerCabinet.
     */
    @Test fun shownNameFallsBackToTheTypeName() {
        assertEquals(listOf("DCPowerCabinet", "DCPowerCabinet", "Cabinet 1"),
            listOf(null, "  ", "Cabinet 1").map { Circuit(type = DCPowerCabinet, nickname = it).shownName() })
    }
}
