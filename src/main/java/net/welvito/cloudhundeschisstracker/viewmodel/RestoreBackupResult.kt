/*
 * Restores a backup ZIP into the database. The archive is read once: both CSV texts are kept in
 * memory, and photos are written into the app's external pictures folder. Dogs are then inserted
 * and their backup IDs mapped to new ones, after which log entries are inserted with remapped dog
 * IDs. Entries that match an existing one by second and dog are skipped. Progress is published
 * through _restoreProgress while entries are processed, and the result pairs the imported entry
 * count with the imported dog count.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipInputStream
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry

internal suspend fun MainViewModel.restoreBackupResult(
    context: Application,
    uri: Uri
): Result<Pair<Int, Int>> = runCatching {
    // Keyed "entries" and "dogs". Only the last archive entry with each name is kept.
    val csvData = mutableMapOf<String, String>()
    // Maps the full archive name, such as "photos/dogs/x.jpg", to the absolute path of the
    // extracted file.
    val photoFiles = mutableMapOf<String, String>()

    // May be null. Photos are then not extracted, and every restored photo path ends up empty.
    val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    val zipInputStream = ZipInputStream(
        context.contentResolver.openInputStream(uri)?.buffered()
            ?: throw IllegalStateException("Cannot open file")
    )
    zipInputStream.use { zis ->
        var entry = zis.nextEntry
        while (entry != null) {
            val entryName = entry.name
            when {
                entryName == "entries.csv" -> csvData["entries"] = zis.readBytes().toString(Charsets.UTF_8)
                entryName == "dogs.csv" -> csvData["dogs"] = zis.readBytes().toString(Charsets.UTF_8)
                entryName.startsWith("photos/") && picturesDir != null -> {
                    // Keeps only the last segment, so files from both photo folders land flat in
                    // picturesDir and overwrite a same-named file. A directory entry ending in '/'
                    // yields an empty name and is skipped.
                    val relativePath = entryName.substringAfterLast('/')
                    if (relativePath.isNotEmpty()) {
                        val targetFile = File(picturesDir, relativePath)
                        targetFile.outputStream().use { output ->
                            zis.copyTo(output)
                        }
                        photoFiles[entryName] = targetFile.absolutePath
                    }
                }
            }
            // Skips any unread bytes of entries that matched no branch.
            zis.closeEntry()
            entry = zis.nextEntry
        }
    }

    // Backup timestamps have no milliseconds, so every parsed time is a whole second.
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
    // Maps backup dog ID to the ID in this database.
    val dogIdMapping = mutableMapOf<Long, Long>()

    var importedDogs = 0
    var importedEntries = 0

    // Read once before the loop, so dogs with the same name inside one CSV are all inserted; only
    // pre-existing dogs match by name, and a deleted one doesn't, so that restore brings it back.
    val existingDogs = dogDao.getAllDogsOnce()
    csvData["dogs"]?.let { dogsCsv ->
        val lines = csvRecords(dogsCsv).drop(1).filter { it.isNotBlank() }
        lines.forEach { line ->
            val values = parseCsvRow(line)
            if (values.size >= 6) {
                // Rows with fewer than six fields or a non-numeric ID get no mapping, so their
                // entries fall back to dog 0.
                val oldId = values[0].toLongOrNull() ?: return@forEach
                val name = values[1]
                val gender = values[2]
                val age = values[3].toIntOrNull() ?: 0
                val race = values[4]
                val photoFileName = values[5]

                val existing = existingDogs.find { it.name == name && !it.isDeleted }
                if (existing != null) {
                    dogIdMapping[oldId] = existing.id
                } else {
                    val photoUri = if (photoFileName.isNotEmpty()) {
                        // The photo path is left empty when the named file was not in the archive.
                        photoFiles["photos/dogs/" + photoFileName] ?: ""
                    } else ""
                    val dog = Dog(
                        id = 0L,
                        name = name,
                        gender = gender,
                        age = age,
                        race = race,
                        photoPath = photoUri
                    )
                    // The generated ID from the insert replaces the backup ID for later entry
                    // rows.
                    val newId = dogDao.insert(dog)
                    dogIdMapping[oldId] = newId
                    importedDogs++
                }
            }
        }
    }

    // Compared at the backup's second precision, or a row stored with milliseconds would come back twice.
    val existingEntries = dao.getAllEntriesOnce().map { it.timestamp / 1000 * 1000 to it.dogId }.toHashSet()

    val lines = csvData["entries"]?.let(::csvRecords)?.drop(1)?.filter { it.isNotBlank() } ?: emptyList()
    val totalLines = lines.size

    lines.forEachIndexed { index, line ->
        _restoreProgress.value = if (totalLines > 0) index.toFloat() / totalLines else 1f
        val values = parseCsvRow(line)
        // Columns 13 to 17 are optional and default to empty.
        if (values.size >= 13) {
            // A row whose date doesn't parse is skipped.
            val timestamp = runCatching { dateFormat.parse(values[1])?.time }.getOrNull()
                ?: return@forEachIndexed

            val oldDogId = values[2].toLongOrNull() ?: 0L
            // 0 means no dog. A backup dog that wasn't mapped also becomes 0.
            val dogId = if (oldDogId != 0L) dogIdMapping[oldDogId] ?: 0L else 0L

            if ((timestamp to dogId) !in existingEntries) {
                val photoFileName = values[12]
                val photoUri = if (photoFileName.isNotEmpty()) {
                    photoFiles["photos/entries/" + photoFileName] ?: ""
                } else ""

                val entry = LogEntry(
                    id = 0L,
                    timestamp = timestamp,
                    eventType = values[3],
                    consistency = values[4],
                    poopSize = values[5],
                    poopColor = values[6],
                    peeColor = values[7],
                    photoPath = photoUri,
                    comment = values[8],
                    latitude = values[9].toDoubleOrNull() ?: 0.0,
                    longitude = values[10].toDoubleOrNull() ?: 0.0,
                    address = values[11],
                    dogId = dogId,
                    peeTime = values.getOrNull(13) ?: "",
                    medType = values.getOrNull(14) ?: "",
                    medAmount = values.getOrNull(15) ?: "",
                    foodType = values.getOrNull(16) ?: "",
                    foodAmount = values.getOrNull(17) ?: ""
                )
                dao.insert(entry)
                // Recording the key here means a repeated row in the same CSV is inserted only
                // once.
                existingEntries.add(timestamp to dogId)
                importedEntries++
            }
        }
    }

    // Cleared only after every row has been handled.
    _restoreProgress.value = null
    importedEntries to importedDogs
}

/** Splits CSV text into records at line breaks outside quotes, so a quoted field keeps its own. */
private fun csvRecords(text: String): List<String> {
    val records = mutableListOf<String>()
    var start = 0
    var inQuotes = false
    // A doubled quote inside a quoted field toggles twice, so `"a""b"` ends outside quotes as it
    // should.
    text.forEachIndexed { i, c ->
        if (c == '"') inQuotes = !inQuotes
        else if (c == '\n' && !inQuotes) { records += text.substring(start, i).removeSuffix("\r"); start = i + 1 }
    }
    // The tail after the last newline. It is empty when the text ends with a newline.
    records += text.substring(start)
    return records
}
