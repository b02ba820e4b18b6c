/*
 * Serializable record of a modem's IMSI, IP address and status text, all required fields.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ModemStatus(
    val imsi: String,
    val ipAddress: String,
    val status: String
)
