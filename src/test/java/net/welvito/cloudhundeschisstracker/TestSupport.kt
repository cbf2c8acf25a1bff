package net.welvito.cloudhundeschisstracker

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import net.welvito.cloudhundeschisstracker.data.AppDatabase

/**
 * AppDatabase keeps one instance per process, while Robolectric gives every test fresh app
 * folders: dropping it after a test lets the next one open its own database. Two
 * more caches outlive a test: AndroidViewModelFactory keeps the first Application it was given
 * (the next view model would open the database in that test's folders), and FileProvider keeps
 * its roots, which name that test's cache folder.
 */
fun resetDatabase() {
    // Not closed: the ending test's view model may still be reading it, and would throw.
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
