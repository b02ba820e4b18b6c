/*
 * Submission states, each mapped to a status string resource and a background color resource for
 * display.
 */
package com.gardeto.installer.network.data

import com.gardeto.installer.R

enum class SubmissionProgressStatus {

    CREATING,
    ATTACHING_TO_GARAGE,
    SETTING_PRIMARY,
    ACTIVATING,
    DONE,
    ERROR;

    /**
     * The when covers every constant, so adding a state without a string fails to compile.
     */
    fun message(): Int {
        return when (this) {
            CREATING -> R.string.creating
            ATTACHING_TO_GARAGE -> R.string.attaching_to_garage
            SETTING_PRIMARY -> R.string.setting_primary
            ACTIVATING -> R.string.activating
            DONE -> R.string.done_status
            ERROR -> R.string.error_status
        }
    }

    fun messageBg(): Int {
        return when (this) {
            CREATING -> R.color.in_progress
            // These three states share one color, which differs from the creating color.
            ATTACHING_TO_GARAGE,
            SETTING_PRIMARY,
            ACTIVATING -> R.color.setting_primary
            DONE -> R.color.done
            ERROR -> R.color.red
        }
    }
}
