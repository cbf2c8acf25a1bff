package net.welvito.cloudhundeschisstracker.data

import com.google.gson.annotations.SerializedName

// ─── Sync types ───────────────────────────────────────────────────────────────

data class ApiEntry(
    @SerializedName("server_id") val serverId: String,
    val data: ApiEntryData,
    @SerializedName("modified_at") val modifiedAt: Long,
    @SerializedName("is_deleted") val isDeleted: Boolean,
    @SerializedName("has_photo") val hasPhoto: Boolean = false
)
