/*
 * Serializable building record whose methods fold over its optional circuit list to gather ids,
 * search circuits and compare circuits' garage ids with the building's garages. A null list yields
 * an empty result or zero.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class Building(
    val buildingId: Int,
    val name: String,
    val streetAddress: String,
    val city: String,
    val state: String,
    val zipcode: String,
    var circuits:List<Circuit>? = null,
    val garages:List<Garage>? = null
) {

    fun allUids():List<String> {
        return circuits?.map {
            it.allUids()
        }?.flatten() ?: listOf()
    }

    fun findCircuitBy(id:String?):Circuit? {
        // Returns the first non-null match from each circuit's own search, in list order, or null
        // when circuits is null.
        return circuits?.firstNotNullOfOrNull {
            it.findCircuitBy(id)
        }
    }

    private fun allGaragesInUse() : List<Int> {
        return circuits?.map {
            it.allGaragesInUse()
        }?.flatten() ?: listOf()
    }

    fun availableGarages() : List<Garage> {
        return garages?.let { garages ->
            val inUse = allGaragesInUse()
            garages.filter {
                // A garage with a null id is checked as -1, so it stays available unless some
                // circuit reports -1.
                !inUse.contains(it.garageId ?: -1)
            }
        } ?: listOf()
    }

    fun garagesWithoutActivatedModem():Int {
        garages?.let {
            circuits?.let { circuits ->
                return circuits
                    .map { circuit ->
                        circuit.circuitsWithGarages()
                    }
                    .flatten()
                    .count {
                        !it.modemActivation() && !it.childHasActivatedModem()
                    }
            }
        }
        // Reached when garages or circuits is null; garages is only checked, never read.
        return 0
    }
}
