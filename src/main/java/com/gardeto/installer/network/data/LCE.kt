/*
 * Bundles a loading flag, optional content and an optional integer error code.
 */
package com.gardeto.installer.network.data

data class LCE<T>(
    val loading: Boolean = false,
    val content: T? = null,
    val error: Int? = null,
)
