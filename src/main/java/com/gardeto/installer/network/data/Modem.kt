/*
 * Describes a serializable modem whose equality and hashing use only SIM and IMEI, so two records
 * that differ in IMSI, address or status still count as equal. The status text converts to an
 * enum, or to null when it is not recognised.
 */
package com.gardeto.installer.network.data

import android.util.Log
import kotlinx.serialization.Serializable

@Serializable
data class Modem(
    var imei: String = "",
    var sim: String = "",
    val imsi: String = "",
    val ipAddress: String = "",
    val status: String = ""
) {

    // Two modems are the same when SIM and IMEI match.
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Modem) {
            return false
        }
        return this.sim == other.sim && this.imei == other.imei
    }

    override fun hashCode(): Int {
        // Hashes the same two fields that equals compares, so equal modems always share a hash
        // code.
        return 31 * sim.hashCode() + imei.hashCode()
    }

    fun status(): StatusEnum? {
        return try {
            StatusEnum.fromString(status)
        } catch (exception: IllegalArgumentException) {
            exception.localizedMessage?.let { Log.e("ModemStatus", it) }
            null
        }
    }

    enum class StatusEnum {
        READY, ACTIVATED, SUSPENDED, DELETED;

        companion object {
            fun fromString(status: String): StatusEnum? {
                return try {
                    // Uppercasing lets "ready" match READY; unknown text throws, and the catch
                    // turns that into null.
                    StatusEnum.valueOf(status.uppercase())
                } catch (exception: IllegalArgumentException) {
                    null
                }
            }
        }
    }
}
