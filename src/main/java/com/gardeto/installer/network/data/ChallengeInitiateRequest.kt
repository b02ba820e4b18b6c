/*
 * Serializable record pairing an app id with a device id.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeInitiateRequest(
    val appId:String,
    val deviceId:String)
