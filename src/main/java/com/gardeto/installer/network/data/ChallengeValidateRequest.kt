/*
 * Serializable value that pairs an id and a deviceId with a verdict string; all three fields are
 * required.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeValidateRequest(
        val id: String,
        val deviceId: String,
        val verdict: String,
)
