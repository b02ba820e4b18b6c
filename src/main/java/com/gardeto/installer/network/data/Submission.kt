/*
 * Serializable submission progress plus garages, mapped to status text and color resources.
 */
package com.gardeto.installer.network.data

import com.gardeto.installer.R
import kotlinx.serialization.Serializable

@Serializable
data class Submission(
    val progress: Int,
    val garages: List<Garage>,
) {

    fun message(): Int {
        // The threshold is exclusive: 99 reads in progress, while 100 or more reads done.
        return if (progress < 100) {
            R.string.in_progress
        } else {
            R.string.done_status
        }
    }

    fun messageBg(): Int {
        return if (progress < 100) {
            R.color.in_progress
        } else {
            R.color.done
        }
    }
}
