/*
 * Sync upload body: the client's last sync timestamp together with its entry and dog lists.
 */
package net.welvito.cloudhundeschisstracker.data

import com.google.gson.annotations.SerializedName

data class SyncRequest(
    @SerializedName("last_sync_timestamp") val lastSyncTimestamp: Long,
    val entries: List<ApiEntry>,
    val dogs: List<ApiDog>
)
