/*
 * Serializable value holding a single authorization string, which has no default and must be
 * present.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeValidateResponse(
        val authorization: String,
)
