/*
 * A serializable, throwable error with an optional message and HTTP status.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
data class NetworkError(
    val error: String? = null,
    val httpStatusCode: Int? = null,
) : Throwable(error)
