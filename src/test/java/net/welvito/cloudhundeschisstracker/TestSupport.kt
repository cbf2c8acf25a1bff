package net.welvito.cloudhundeschisstracker

import androidx.lifecycle.ViewModelProvider
import net.welvito.cloudhundeschisstracker.data.AppDatabase

/**
 * AppDatabase keeps one instance per process, and the view model factory keeps the first
 * Application it saw, while Robolectric gives every test a fresh Application and app folders:
 * dropping both after a test lets the next one open its own database and preferences.
 */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
