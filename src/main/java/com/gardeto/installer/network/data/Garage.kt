/*
 * Describes a garage record for kotlinx.serialization; only name is required, and lastPing travels
 * as an ISO-8601 string.
 */
package com.gardeto.installer.network.data

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * A missing progress decodes to 0, while an explicit null stays null.
 */
@Serializable
data class Garage(
    val garageId: Int? = null,
    val name: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastPing: Instant? = null,
    val progress: Int? = 0,
    val nodes: List<Circuit>? = null,
    val status: SubmissionProgressStatus? = null
)
