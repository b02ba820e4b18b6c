/*
 * Lists the states an install site can be in, serialized by constant name.
 */
package com.gardeto.installer.network.data

import kotlinx.serialization.Serializable

@Serializable
enum class InstallStatus {
    NOT_STARTED,
    IN_PROGRESS,
    SUBMITTED,
    UNKNOWN,
    DONE,
    APPROVED,
    DISMISSED
}
