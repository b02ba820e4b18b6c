/*
 * Sends Ktor client log messages to standard output with a fixed prefix.
 */
package com.gardeto.installer.network

import io.ktor.client.plugins.logging.Logger

internal class HttpClientLogger : Logger {
    override fun log(message: String) {
        println("HTTP Client: $message")
    }
}
