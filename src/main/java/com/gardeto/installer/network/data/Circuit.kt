/*
 * Models one node of an electrical circuit tree as a mutable, serializable data class whose
 * children list forms the hierarchy. CircuitType picks the label, icon, uid prefix, allowed child
 * types and field sets for each node. requiredFields feeds validToSubmit, and needsChanges
 * combines that result with the same check on every descendant to flag a node or its subtree.
 * Other recursive helpers walk children depth-first to collect uids, garage ids or circuits, or to
 * find a node by its in-memory id.
 */
package com.gardeto.installer.network.data

import androidx.compose.ui.graphics.Color
import com.gardeto.installer.R
import java.util.UUID
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Circuit(
    @Transient var id:String? = UUID.randomUUID().toString(),
    var uid:String? = null,
    var type: CircuitType,
    var nickname: String? = null,
    var phaseType: PhaseType? = null,
    var phase: Phase? = null,
    var powerType: PowerType? = PowerType.Unset,
    var amperage: Int? = null,
    var voltage: Int? = null,
    var adjustmentFactor: Int? = null,
    var garage: Garage? = null,
    var inputVoltage: Int? = null,
    var outputVoltage: Int? = null,
    var efficiency: Int? = null,
    var main: Boolean? = null,
    var fused: Boolean? = null,
    var powerFactor: Int? = null,
    var serialNumber: String? = null,
    var isPrimary: Boolean? = null,
    var qrCode: String? = null,
    var lastPing: Instant? = null,
    var modem: Modem? = null,
    var children: List<Circuit> = listOf(),
    var progress: Int? = 0,
    var status: SubmissionProgressStatus? = null
) {
    /**
     * Each entry pairs a drawable id with a tint for a warning marker; None has no symbol and an
     * unspecified color.
     */
    enum class NeedsChanges(val symbol: Int?, val color: Color) {
        None(null, Color.Unspecified), SelfNeedsChanges(R.drawable.ic_warning, Color.Yellow), ChildNeedsChanges(R.drawable.ic_warning, Color.Gray)
    }
    /**
     * Falls back to the enum name when nickname is null, empty or whitespace, e.g. nickname "  "
     * on a Panel yields "Panel".
     */
    fun shownName():String {
        return if(nickname.isNullOrBlank()) type.name else nickname?:""
    }
    /**
     * Deletion is only allowed on a leaf, so removing a node can never drop a subtree along with
     * it.
     */
    fun deleteAllowed():Boolean {
        return  children.isEmpty()
    }
    /**
     * These are the fields validToSubmit checks; Unknown lists none, so an Unknown node is always
     * valid on its own.
     */
    fun requiredFields():List<InputField> {
        return when(type) {
            CircuitType.Unknown -> listOf()
            CircuitType.Panel, CircuitType.Switchgear -> listOf(InputField.phaseType, InputField.amperage, InputField.children)
            CircuitType.Breaker -> listOf(InputField.phaseType, InputField.amperage, InputField.children)
            CircuitType.Disconnect, CircuitType.Transformer, CircuitType.DCPowerCabinet -> listOf(InputField.children)
            CircuitType.Evse -> listOf(InputField.serialNumber, InputField.garage)
            CircuitType.EverMeter -> listOf(InputField.serialNumber)
            CircuitType.EverNode -> listOf(InputField.garage)
        }
    }

    /**
     * Fields offered for each type; this list is not consulted by validToSubmit.
     */
    fun possibleFields():List<InputField> {
        return when(type) {
            CircuitType.Unknown -> listOf()
            CircuitType.Panel -> listOf(InputField.nickname, InputField.phase, InputField.phaseType, InputField.amperage, InputField.voltage, InputField.adjustmentFactor, InputField.garage, InputField.children)
            CircuitType.Breaker -> listOf(InputField.nickname, InputField.phase, InputField.phaseType, InputField.amperage, InputField.main, InputField.adjustmentFactor, InputField.children)
            CircuitType.Evse -> listOf(InputField.nickname, InputField.serialNumber, InputField.qrCode, InputField.modem, InputField.phase, InputField.powerType)
            CircuitType.Disconnect -> listOf(InputField.nickname, InputField.fused, InputField.children)
            CircuitType.DCPowerCabinet -> listOf(InputField.nickname, InputField.powerFactor, InputField.efficiency, InputField.children)
            CircuitType.Switchgear -> listOf(InputField.nickname, InputField.children)
            CircuitType.Transformer -> listOf(InputField.nickname, InputField.inputVoltage, InputField.outputVoltage, InputField.efficiency, InputField.children)
            CircuitType.EverNode -> listOf(InputField.nickname, InputField.serialNumber, InputField.modem)
            CircuitType.EverMeter -> listOf(InputField.nickname, InputField.serialNumber)
        }
    }

    @Serializable
    enum class CircuitType {
        Panel, Breaker, Evse, Unknown, Disconnect, DCPowerCabinet, Switchgear, Transformer, EverMeter, EverNode;

        /**
         * Only Evse depends on powerType: DC gives "DC Evse", while AC, Unset or null give "Evse".
         */
        fun symbol(powerType: PowerType? = null): String {
            return when (this) {
                Panel -> "Panel"
                Breaker -> "Breaker Generic 1P"
                Evse -> if (powerType == PowerType.DC) "DC Evse" else "Evse"
                Unknown -> "Misc"
                Disconnect -> "Disconnect"
                DCPowerCabinet -> "Power Cabinet"
                Switchgear -> "Switchgear"
                Transformer -> "Transformer"
                EverMeter -> "EverMeter"
                EverNode -> "EverNode"
            }
        }

        /**
         * Unknown reuses the panel icon.
         */
        fun icon(): Int {
            return when (this) {
                Panel -> R.drawable.ic_panel
                Breaker -> R.drawable.ic_breaker_generic_1p
                Evse -> R.drawable.ic_evse
                Unknown -> R.drawable.ic_panel
                Disconnect -> R.drawable.ic_disconnect
                DCPowerCabinet -> R.drawable.ic_power_cabinet
                Switchgear -> R.drawable.ic_switchgear
                Transformer -> R.drawable.ic_transformer
                EverMeter -> R.drawable.ic_ever_meter
                EverNode -> R.drawable.ic_ever_node
            }
        }
        /**
         * Evse, Unknown, EverMeter and EverNode allow no children. Panel and Breaker may contain
         * their own type, so nesting depth has no fixed limit.
         */
        fun allowedChildTypes(): List<CircuitType> {
            return when(this) {
                Panel -> listOf(Transformer, Breaker, Panel, Evse, EverNode, EverMeter, Disconnect)
                Breaker -> listOf(Breaker, Panel, Evse, EverNode, Disconnect, Transformer)
                Evse -> listOf()
                Unknown -> listOf()
                Disconnect -> listOf(DCPowerCabinet, Panel)
                DCPowerCabinet -> listOf(Evse, EverNode)
                Switchgear -> listOf(Transformer, Breaker, Panel, Disconnect, EverMeter)
                Transformer -> listOf(Breaker, Panel)
                EverMeter -> listOf()
                EverNode -> listOf()
            }
        }
        /**
         * Two-letter prefix used by generateUid; Evse and Unknown both give "EV", so a uid's
         * prefix alone does not tell them apart.
         */
        fun prefix(): String {
            return when(this) {
                Evse, Unknown -> "EV"
                Panel -> "PA"
                Breaker -> "BR"
                Disconnect -> "DI"
                DCPowerCabinet -> "PC"
                Switchgear -> "SW"
                Transformer -> "TR"
                EverMeter -> "EM"
                EverNode -> "EN"
            }
        }
    }
    /**
     * Each phase carries a color resource id; Unset is written as "unset".
     */
    @Serializable
    enum class Phase(val colorId: Int) {
        AB(R.color.red), BC(R.color.green), AC(R.color.blue), @SerialName("unset")Unset(R.color.black);
    }
    @Serializable
    enum class PowerType {
        AC, DC, @SerialName("unset") Unset;
    }
    /**
     * The wire names are "single-phase", "3-phase" and "unset".
     */
    @Serializable
    enum class PhaseType {
        @SerialName("single-phase")SinglePhase, @SerialName("3-phase")ThreePhase, @SerialName("unset")Unset;
    }
    /**
     * Returns false at the first required field that is null, or on a blank nickname or an empty
     * children list. The garage entry does not read this circuit's garage; it returns hasGarage at
     * once and ends the loop, so an Evse with a serial number is still invalid when hasGarage is
     * false. serialNumber is only null-checked, so an empty string passes.
     */
    private fun validToSubmit(hasGarage: Boolean): Boolean {
        requiredFields().forEach {
            when (it) {
                InputField.nickname -> if(nickname.isNullOrBlank()) return false
                InputField.phaseType -> if(phaseType == null) return false
                InputField.phase -> if(phase == null) return false
                InputField.powerType -> if(powerType == null) return false
                InputField.amperage -> if(amperage == null) return false
                InputField.voltage -> if(voltage == null) return false
                InputField.adjustmentFactor -> if(adjustmentFactor == null) return false
                InputField.garage -> return hasGarage
                InputField.inputVoltage -> if(inputVoltage == null) return false
                InputField.outputVoltage -> if(outputVoltage == null) return false
                InputField.efficiency -> if(efficiency == null) return false
                InputField.main -> if(main == null) return false
                InputField.fused -> if(fused == null) return false
                InputField.powerFactor -> if(powerFactor == null) return false
                InputField.serialNumber -> if(serialNumber == null) return false
                InputField.qrCode -> if(qrCode == null) return false
                InputField.modem -> if(modem == null) return false
                InputField.children -> if(children.isEmpty()) return false
            }
        }
        return true
    }
    /**
     * True only when a modem exists and its ipAddress is neither null nor empty; an IMEI and SIM
     * alone do not count as activated.
     */
    fun modemActivation(): Boolean {
            return !modem?.ipAddress.isNullOrEmpty()
    }
    /**
     * Two empty strings clear the modem. Otherwise an existing Modem is updated in place, so its
     * other state such as ipAddress is kept, or a new Modem is created. One empty and one
     * non-empty value is still stored.
     */
    fun setModem(imei: String, sim: String) {
        if(imei.isEmpty() && sim.isEmpty()) {
            modem = null
        } else if(modem != null) {
            modem?.sim = sim
            modem?.imei = imei
        } else {
            modem = Modem(imei, sim)
        }
    }
    /**
     * Looks only at descendants: true if any child subtree holds a node with a uid and an
     * activated modem. This circuit's own modem is not considered.
     */
    fun childHasActivatedModem(): Boolean {
        return this.children.any { it.allUids(true).isNotEmpty() }
    }
    /**
     * Preorder: own uid first, then each child's subtree in list order. With withActivatedModem
     * true, only nodes that have a uid and an activated modem are kept. Nodes without a uid are
     * skipped, but their children are still visited. Example: panel PA12 with no modem and a child
     * EV34 with an activated modem gives [PA12, EV34] by default and [EV34] when the flag is true.
     */
    fun allUids(withActivatedModem: Boolean = false): List<String> {
        val allIds = mutableListOf<String>()
        uid?.let {
            if(withActivatedModem && modemActivation())
                allIds.add(it)
            else if(!withActivatedModem){
                allIds.add(it)
            }
        }
        children.forEach {
            allIds.addAll(it.allUids(withActivatedModem))
        }
        return allIds
    }

    /** Return circuit with [id] if possible*/
    fun findCircuitBy(id:String?): Circuit? {
        // Returns the first match in preorder, or null. A null argument matches a node whose id is
        // null.
        return if(this.id == id){
            this
        } else {
            children.forEach {
                if(it.id == id) return it
                it.findCircuitBy(id)?.let { output ->
                    return output
                }
            }
            null
        }
    }
    /**
     * Collects garageId from this node and all descendants without removing duplicates, so a
     * garage used by two circuits appears twice. A garage with a null garageId is skipped.
     */
    fun allGaragesInUse(): List<Int> {
        val ids = mutableListOf<Int>()
        this.garage?.garageId?.let {id ->
            ids.add(id)
        }
        children.forEach {
            ids.addAll(it.allGaragesInUse())
        }
        return ids
    }

    /**
     * Same walk as allGaragesInUse, but it returns the circuits themselves; only a non-null
     * garageId counts.
     */
    fun circuitsWithGarages(): List<Circuit> {
        val circuits = mutableListOf<Circuit>()
        this.garage?.garageId?.let {
            circuits.add(this)
        }
        children.forEach {
            circuits.addAll(it.circuitsWithGarages())
        }
        return circuits
    }

    /**
     * Excludes this circuit. Direct children come first, then each child's descendants. For
     * example, root children A and B, with A1 under A, give [A, B, A1].
     */
    fun allChildren(): List<Circuit> {
        val all = mutableListOf<Circuit>()
        all.addAll(children)
        children.forEach {
            all.addAll(it.allChildren())
        }
        return all
    }
    companion object {
        /**
         * Builds a string of length characters drawn from 36 uppercase letters and digits; a
         * length of zero or less gives an empty string.
         */
        private fun random(length: Int): String {
            val source = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            val random = StringBuilder()
            (1..length).forEach { random.append(source.random()) }
            return random.toString()
        }
        /**
         * For example, Breaker gives "BR" plus four characters, such as "BR7K2Q". That is 36^4 =
         * 1,679,616 possible suffixes per prefix, and uniqueness against existing uids is not
         * checked here.
         */
        fun generateUid(type: CircuitType): String {
            return type.prefix()+ random(4)
        }
    }
    /**
     * Entries mirror Circuit property names, and validToSubmit's when handles each of them.
     */
    enum class InputField {
        nickname, phaseType, phase, powerType, amperage, voltage, adjustmentFactor, garage, inputVoltage, outputVoltage, efficiency, main, fused, powerFactor, serialNumber, qrCode, modem, children
    }

    /**
     * A node's own problems take priority: an invalid node is SelfNeedsChanges whatever its
     * children hold. A valid node with any flagged descendant gets ChildNeedsChanges. The same
     * hasGarage flag is passed to every node in the subtree.
     */
    fun needsChanges(hasGarage: Boolean): NeedsChanges {
        return if(!validToSubmit(hasGarage)) {
            NeedsChanges.SelfNeedsChanges
        } else if(childNeedsChanges(hasGarage)) {
            NeedsChanges.ChildNeedsChanges
        } else NeedsChanges.None
    }

    /**
     * Recurses through needsChanges, so a problem at any depth flags each ancestor. any stops at
     * the first child that is not None.
     */
    private fun childNeedsChanges(hasGarage: Boolean): Boolean = children.any {
        it.needsChanges(hasGarage) != NeedsChanges.None
    }
}
