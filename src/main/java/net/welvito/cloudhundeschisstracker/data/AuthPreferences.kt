/*
 * Keeps the login session, sync progress and photo-upload bookkeeping in the private
 * SharedPreferences file "auth". Each property reads straight from the file, and each setter
 * writes through apply(), which updates memory at once and saves to disk in the background.
 */
package net.welvito.cloudhundeschisstracker.data

import android.content.Context
import android.content.SharedPreferences

class AuthPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, which makes isLoggedIn false.
     */
    var authToken: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var userEmail: String?
        get() = prefs.getString("email", null)
        set(value) = prefs.edit().putString("email", value).apply()

    /** Last email used for login or registration — stored independently of the session.
     *  Persists even after logout. */
    var lastUsedEmail: String
        get() = prefs.getString("lastEmail", "") ?: ""
        set(value) = prefs.edit().putString("lastEmail", value).apply()

    /**
     * 0 when no sync has been recorded or after clear().
     */
    var lastSyncTimestamp: Long
        get() = prefs.getLong("lastSync", 0L)
        set(value) = prefs.edit().putLong("lastSync", value).apply()

    /** IDs of log entries whose photo has already been uploaded. */
    fun getUploadedEntryPhotoIds(): MutableSet<String> =
        prefs.getStringSet("uploadedEntryPhotos", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

    /**
     * The set is read as a copy and written back whole, because a set returned by getStringSet
     * must not be changed in place.
     */
    fun markEntryPhotoUploaded(serverId: String) {
        val ids = getUploadedEntryPhotoIds()
        ids.add(serverId)
        prefs.edit().putStringSet("uploadedEntryPhotos", ids).apply()
    }

    /** IDs of dogs whose photo has already been uploaded. */
    fun getUploadedDogPhotoIds(): MutableSet<String> =
        prefs.getStringSet("uploadedDogPhotos", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

    fun markDogPhotoUploaded(serverId: String) {
        val ids = getUploadedDogPhotoIds()
        ids.add(serverId)
        prefs.edit().putStringSet("uploadedDogPhotos", ids).apply()
    }

    /**
     * Only checks that a token is stored; it does not check it with the server.
     */
    val isLoggedIn: Boolean get() = authToken != null

    /**
     * Removes all session and sync keys but leaves lastEmail, so the next sync starts again from
     * timestamp 0.
     */
    fun clear() {
        prefs.edit()
            .remove("token")
            .remove("email")
            .remove("lastSync")
            .remove("uploadedEntryPhotos")
            .remove("uploadedDogPhotos")
            .apply()
    }
}
