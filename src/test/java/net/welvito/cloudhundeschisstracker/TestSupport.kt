package net.welvito.cloudhundeschisstracker

import net.welvito.cloudhundeschisstracker.data.AppDatabase

/**
 * AppDatabase keeps one instance per process, while Robolectric gives every test fresh app
 * folders: closing and dropping it after a test lets the next one open its own database.
 */
fun resetDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
