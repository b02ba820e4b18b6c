/*
 * Serializable holder for an id and a challenge string; both fields must be present when decoding.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeInitiateResponse(
    val id: String,
    val challenge: String,
)
