/*
 * Storage usage response: total bytes and photo count, mapped from snake_case JSON keys.
 */
package net.welvito.cloudhundeschisstracker.data

import com.google.gson.annotations.SerializedName

data class StorageStatsResponse(
    @SerializedName("total_bytes") val totalBytes: Long,
    @SerializedName("photo_count") val photoCount: Int
)
