/*
 * Synchronizes the local dog and log-entry tables with a server in one request, then exchanges
 * photos separately. sync reads every local row, sends only those that already have a server id
 * together with the previous sync timestamp, and merges the server's answer with mergeDogs and
 * then mergeEntries. Only after that does it store the new timestamp, upload photos and purge rows
 * marked deleted. authPrefs is the shared state across calls: it holds the token, the last sync
 * timestamp and the sets of server ids whose photos count as uploaded. Downloads write photo files
 * into picturesDir.
 */
package net.welvito.cloudhundeschisstracker.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * When picturesDir is null, photo downloads are skipped, but uploads still happen because they
 * read each row's photoPath.
 */
class SyncRepository(
    private val api: ApiService,
    private val authPrefs: AuthPreferences,
    private val logDao: LogDao,
    private val dogDao: DogDao,
    private val picturesDir: File?
) {
    /**
     * Runs on the IO dispatcher, and any thrown exception, including a missing token, becomes a
     * Result failure instead of propagating.
     */
    suspend fun sync(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // error throws before any DAO or network call, so a logged-out sync fails without
            // touching local data.
            val authHeader = "Bearer ${authPrefs.authToken ?: error("Not logged in")}"

            val localDogs = dogDao.getAllDogsForSync()
            val localEntries = logDao.getAllEntriesForSync()

            // Maps local dog id to server id so each entry can name its dog by server id; an entry
            // whose dog has no server id is sent with an empty dogServerId.
            val dogPkMap = localDogs.filter { it.serverId.isNotEmpty() }.associate { it.id to it.serverId }

            // lastSyncTimestamp is still the previous sync's value here, and request keeps it so
            // photo uploads can compare against it later.
            val request = SyncRequest(
                lastSyncTimestamp = authPrefs.lastSyncTimestamp,
                entries = localEntries.filter { it.serverId.isNotEmpty() }.map {
                    ApiEntry(
                        serverId = it.serverId,
                        data = ApiEntryData(
                            timestamp = it.timestamp,
                            latitude = it.latitude,
                            longitude = it.longitude,
                            eventType = it.eventType,
                            consistency = it.consistency,
                            poopSize = it.poopSize,
                            poopColor = it.poopColor,
                            peeColor = it.peeColor,
                            peeTime = it.peeTime,
                            address = it.address,
                            comment = it.comment,
                            dogServerId = dogPkMap[it.dogId] ?: "",
                            medAmount = it.medAmount,
                            medType = it.medType,
                            foodAmount = it.foodAmount,
                            foodType = it.foodType
                        ),
                        modifiedAt = it.modifiedAt,
                        isDeleted = it.isDeleted
                    )
                },
                dogs = localDogs.filter { it.serverId.isNotEmpty() }.map {
                    ApiDog(
                        serverId = it.serverId,
                        data = ApiDogData(
                            name = it.name,
                            gender = it.gender,
                            age = it.age,
                            race = it.race
                        ),
                        modifiedAt = it.modifiedAt,
                        isDeleted = it.isDeleted
                    )
                }
            )

            // If this call throws, nothing below runs, so the stored timestamp is unchanged and
            // the same changes are sent again next time.
            val response = api.sync(authHeader, request)

            // Dogs are merged first because mergeEntries reloads the dog table to turn each
            // entry's dogServerId into a local id, which needs dogs inserted by this sync.
            mergeDogs(response.dogs, authHeader)
            mergeEntries(response.entries, authHeader)

            // Saved only after both merges succeed; a failed merge leaves the old timestamp in
            // place so the next sync asks for the same server changes again.
            authPrefs.lastSyncTimestamp = response.syncTimestamp

            // Given the previous timestamp rather than the one just saved, so a file edited
            // between the two syncs still counts as changed.
            uploadPendingPhotos(authHeader, localEntries, localDogs, request.lastSyncTimestamp)

            // Locally deleted rows have been reported to the server and can now be removed
            localEntries.filter { it.isDeleted }.forEach { logDao.delete(it) }
            // Works from the snapshot read at the start, so a row marked deleted while sync runs
            // is purged on a later sync.
            localDogs.filter { it.isDeleted }.forEach { dogDao.delete(it) }
        }
    }

    /**
     * Last writer wins by modifiedAt: with a server value of 200 and a local value of 150 the
     * local row is overwritten, while equal values keep the local row.
     */
    private suspend fun mergeDogs(serverDogs: List<ApiDog>, authHeader: String) {
        for (serverDog in serverDogs) {
            val local = dogDao.getByServerId(serverDog.serverId)
            if (serverDog.isDeleted) {
                if (local != null) dogDao.delete(local)
            } else if (local == null) {
                // The returned row id identifies the new dog when its photo is downloaded.
                val newId = dogDao.insert(
                    Dog(
                        name = serverDog.data.name,
                        gender = serverDog.data.gender,
                        age = serverDog.data.age,
                        race = serverDog.data.race,
                        serverId = serverDog.serverId,
                        modifiedAt = serverDog.modifiedAt
                    )
                )
                if (serverDog.hasPhoto) downloadDogPhoto(authHeader, serverDog.serverId, newId)
            } else if (serverDog.modifiedAt > local.modifiedAt) {
                dogDao.update(local.copy(
                    name = serverDog.data.name,
                    gender = serverDog.data.gender,
                    age = serverDog.data.age,
                    race = serverDog.data.race,
                    modifiedAt = serverDog.modifiedAt
                ))
                // A photo is fetched only when the dog has none locally, so an existing local
                // photo is never replaced by the server's copy.
                if (serverDog.hasPhoto && local.photoPath.isEmpty()) {
                    downloadDogPhoto(authHeader, serverDog.serverId, local.id)
                }
            }
        }
    }

    private suspend fun mergeEntries(serverEntries: List<ApiEntry>, authHeader: String) {
        // Server ids the device does not know map to dog id 0 below.
        val dogServerIdToId = dogDao.getAllDogsForSync()
            .filter { it.serverId.isNotEmpty() }
            .associate { it.serverId to it.id }

        for (serverEntry in serverEntries) {
            val local = logDao.getByServerId(serverEntry.serverId)
            // Resolved before the branch because both the insert and the update paths store it.
            val localDogId = dogServerIdToId[serverEntry.data.dogServerId] ?: 0L
            if (serverEntry.isDeleted) {
                if (local != null) logDao.delete(local)
            } else if (local == null) {
                logDao.insert(
                    LogEntry(
                        timestamp = serverEntry.data.timestamp,
                        latitude = serverEntry.data.latitude,
                        longitude = serverEntry.data.longitude,
                        eventType = serverEntry.data.eventType,
                        consistency = serverEntry.data.consistency,
                        poopSize = serverEntry.data.poopSize,
                        poopColor = serverEntry.data.poopColor,
                        peeColor = serverEntry.data.peeColor,
                        peeTime = serverEntry.data.peeTime,
                        address = serverEntry.data.address,
                        comment = serverEntry.data.comment,
                        dogId = localDogId,
                        medAmount = serverEntry.data.medAmount,
                        medType = serverEntry.data.medType,
                        foodAmount = serverEntry.data.foodAmount,
                        foodType = serverEntry.data.foodType,
                        serverId = serverEntry.serverId,
                        modifiedAt = serverEntry.modifiedAt
                    )
                )
                if (serverEntry.hasPhoto) {
                    // The inserted row is read back because downloadEntryPhoto copies the whole
                    // entity, and it needs the id the database assigned.
                    val inserted = logDao.getByServerId(serverEntry.serverId)
                    if (inserted != null) downloadEntryPhoto(authHeader, serverEntry.serverId, inserted)
                }
            } else if (serverEntry.modifiedAt > local.modifiedAt) {
                val updated = local.copy(
                    timestamp = serverEntry.data.timestamp,
                    latitude = serverEntry.data.latitude,
                    longitude = serverEntry.data.longitude,
                    eventType = serverEntry.data.eventType,
                    consistency = serverEntry.data.consistency,
                    poopSize = serverEntry.data.poopSize,
                    poopColor = serverEntry.data.poopColor,
                    peeColor = serverEntry.data.peeColor,
                    peeTime = serverEntry.data.peeTime,
                    address = serverEntry.data.address,
                    comment = serverEntry.data.comment,
                    dogId = localDogId,
                    medAmount = serverEntry.data.medAmount,
                    medType = serverEntry.data.medType,
                    foodAmount = serverEntry.data.foodAmount,
                    foodType = serverEntry.data.foodType,
                    modifiedAt = serverEntry.modifiedAt
                )
                // updated, not local, is later handed to the photo download so that its photoPath
                // copy keeps the merged fields.
                logDao.update(updated)
                if (serverEntry.hasPhoto && local.photoPath.isEmpty()) {
                    downloadEntryPhoto(authHeader, serverEntry.serverId, updated)
                }
            }
        }
    }

    /**
     * Each upload runs in its own runCatching, so one failed upload neither stops the others nor
     * fails the sync; a failed upload is not marked and is retried next time.
     */
    private suspend fun uploadPendingPhotos(authHeader: String, localEntries: List<LogEntry>, localDogs: List<Dog>, lastSync: Long) {
        // lastSync is the previous sync's server timestamp, sent with this sync's request, so a
        // file counts as unchanged only if its mtime is not after that earlier sync.
        val uploadedEntryIds = authPrefs.getUploadedEntryPhotoIds()
        for (entry in localEntries) {
            // Rows without a server id cannot be addressed on the server, and deleted rows are
            // purged after this call.
            if (entry.serverId.isEmpty() || entry.isDeleted || entry.photoPath.isEmpty()) continue
            val file = File(entry.photoPath)
            if (!file.exists()) continue
            val fileMtime = file.lastModified()
            // Skip photos already uploaded and not modified since the last sync
            if (entry.serverId in uploadedEntryIds && fileMtime > 0 && fileMtime <= lastSync) continue
            runCatching {
                val part = MultipartBody.Part.createFormData(
                    "file", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                api.uploadEntryPhoto(authHeader, entry.serverId, part)
                // Marked only after the upload call returns without throwing.
                authPrefs.markEntryPhotoUploaded(entry.serverId)
            }
        }

        // Uses the same skip rule as entries, but with the separate set of dog photo ids.
        val uploadedDogIds = authPrefs.getUploadedDogPhotoIds()
        for (dog in localDogs) {
            if (dog.serverId.isEmpty() || dog.isDeleted || dog.photoPath.isEmpty()) continue
            val file = File(dog.photoPath)
            if (!file.exists()) continue
            val fileMtime = file.lastModified()
            if (dog.serverId in uploadedDogIds && fileMtime > 0 && fileMtime <= lastSync) continue
            runCatching {
                val part = MultipartBody.Part.createFormData(
                    "file", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                api.uploadDogPhoto(authHeader, dog.serverId, part)
                authPrefs.markDogPhotoUploaded(dog.serverId)
            }
        }
    }

    private suspend fun downloadEntryPhoto(authHeader: String, serverId: String, entry: LogEntry) {
        val dir = picturesDir ?: return
        // A failed download or write is dropped silently, so the row keeps an empty photoPath and
        // is tried again on a later sync.
        runCatching {
            // serverId comes from the server, so the name is checked to stay inside dir before
            // anything is written.
            val file = photoFileIn(dir, "sync_entry_$serverId.jpg") ?: return@runCatching
            val response = api.getEntryPhoto(authHeader, serverId)
            // The body is read fully into memory before writing.
            file.writeBytes(response.bytes())
            logDao.update(entry.copy(photoPath = file.absolutePath))
            // A downloaded photo is recorded as uploaded, and dated by its entry's version rather
            // than by this sync (never 0, which reads as unknown), so it is not sent straight back
            // to the server on a later sync.
            file.setLastModified(maxOf(entry.modifiedAt, 1L))
            authPrefs.markEntryPhotoUploaded(serverId)
        }
    }

    /**
     * Canonical paths resolve "..", so a name whose resolved parent is not dir itself, such as one
     * containing a path separator, gives null.
     */
    private fun photoFileIn(dir: File, name: String): File? {
        val file = File(dir, name)
        return if (file.canonicalFile.parentFile == dir.canonicalFile) file else null
    }

    private suspend fun downloadDogPhoto(authHeader: String, serverId: String, dogId: Long) {
        val dir = picturesDir ?: return
        runCatching {
            val file = photoFileIn(dir, "sync_dog_$serverId.jpg") ?: return@runCatching
            val response = api.getDogPhoto(authHeader, serverId)
            file.writeBytes(response.bytes())
            // The dog is looked up again by server id to get the stored row to copy; dogId is not
            // used for this.
            val dog = dogDao.getByServerId(serverId)
            if (dog != null) {
                dogDao.update(dog.copy(photoPath = file.absolutePath))
                // Uses the same dating and marking as entry photos, but only when the dog row is
                // found.
                file.setLastModified(maxOf(dog.modifiedAt, 1L))
                authPrefs.markDogPhotoUploaded(serverId)
            }
        }
    }
}
