/*
 * Sync reply: a server sync timestamp with the entries and dogs returned.
 */
package net.welvito.cloudhundeschisstracker.data

import com.google.gson.annotations.SerializedName

data class SyncResponse(
    @SerializedName("sync_timestamp") val syncTimestamp: Long,
    val entries: List<ApiEntry>,
    val dogs: List<ApiDog>
)
