/*
 * Holds one server dog record; Gson maps its snake_case JSON keys onto the id, modification time,
 * and the deletion and photo flags.
 */
package net.welvito.cloudhundeschisstracker.data

import com.google.gson.annotations.SerializedName

data class ApiDog(
    @SerializedName("server_id") val serverId: String,
    val data: ApiDogData,
    @SerializedName("modified_at") val modifiedAt: Long,
    @SerializedName("is_deleted") val isDeleted: Boolean,
    @SerializedName("has_photo") val hasPhoto: Boolean = false
)
