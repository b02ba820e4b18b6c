/*
 * Turns an HTTP 404 client error into a thrown NetworkError decoded from the response body and
 * stamped with the numeric status. Any other throwable or status makes the call return normally.
 */
package com.gardeto.installer.network

import com.gardeto.installer.network.data.NetworkError
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.HttpRequest
import io.ktor.http.HttpStatusCode

internal class NotFoundErrorHandler {
    suspend operator fun invoke(e: Throwable, request: HttpRequest) {

        if (e !is ClientRequestException) return

        val response = e.response

        if (response.status != HttpStatusCode.NotFound) return

        // If the body cannot be decoded as NetworkError, that decoding exception is thrown
        // instead.
        val error = response.call.body<NetworkError>()

        throw error.copy(
            httpStatusCode = response.status.value
        )
    }
}
