/*
 * Serializable response body whose only field is the submission identifier.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class SubmitResponseBody(
    val submissionId: String
)
