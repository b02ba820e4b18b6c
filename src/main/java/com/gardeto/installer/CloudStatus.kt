/*
 * Lists three cloud sync states, each pairing a drawable resource id for its icon with a string
 * resource id describing it.
 */
package com.gardeto.installer

enum class CloudStatus(val icon: Int, val description: Int) {
    UpdateCloud(
        R.drawable.cloud_and_arrow_up,
        R.string.unsynced_changes
    ),
    UploadingCloud(
        R.drawable.arrow_triangle_2_circlepath_cloud,
        R.string.uploading
    ),
    SyncedCloud(
        R.drawable.checkmark_cloud,
        R.string.all_changes_synced
    )
}
