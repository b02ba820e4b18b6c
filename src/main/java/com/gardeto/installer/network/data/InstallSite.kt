/*
 * Holds one install site as a serializable record whose equality and hash depend only on the
 * building id, so sites for the same building collapse in sets. Expiry is read against the current
 * clock, and free garages come from circuit assignments.
 */
package com.gardeto.installer.network.data

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class InstallSite(
    var id: String = UUID.randomUUID().toString(),
    val inviteId: String,
    var status: InstallStatus,
    var building: Building?,
    val installId: Int,
    var email: String?,
    var expiredAt: Instant? = null,
    var updatedAt: Instant? = null,

    var evsesNeedingGarages: List<String> = emptyList(),
    var submissionId: String? = null,
) {
    // Two sites are considered equal when they refer to the same building
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is InstallSite -> this.building?.buildingId == other.building?.buildingId
            else -> false
        }
    }

    override fun hashCode(): Int {
        // Hashes only the building id to match equals; all sites without a building share one hash
        // and compare equal.
        return building?.buildingId.hashCode()
    }

    fun uidExists(uid: String): Boolean {
        // A missing building yields false rather than null.
        return building?.allUids()?.contains(uid) == true
    }

    // A site without an expiry date counts as expired
    val isExpired: Boolean
        get() = this.expiredAt?.let { it < Clock.System.now() } ?: true

    fun availableGarages(): List<Garage> {
        val garages = this.building?.garages ?: emptyList()
        // Example: garages A, B, C with circuits on A and A gives B, C.
        return garages.minus(allGaragesInUse().toSet())
    }

    private fun allGaragesInUse(): List<Garage> {
        val garages = mutableSetOf<Garage>()
        for (circuit in this.building?.circuits ?: emptyList()) {
            // Circuits without a garage are skipped, and the set keeps each garage once.
            garages.add(circuit.garage ?: continue)
        }
        return garages.toList()
    }

    fun allowedEdit(): Boolean {
        return true
    }
}
