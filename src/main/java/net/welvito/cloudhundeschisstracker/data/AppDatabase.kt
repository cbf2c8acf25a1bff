/*
 * Opens one shared Room database holding the log_entries and dogs tables at schema version 9, and
 * upgrades older on-disk copies step by step. getDatabase builds the database once and hands every
 * later caller that same instance, and logDao and dogDao are the DAOs Room implements for it. Each
 * MIGRATION object alters the tables for one version step, and Room runs them in sequence from the
 * installed version up to 9 before serving queries.
 */
package net.welvito.cloudhundeschisstracker.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * When an entity changes, version must be raised and a matching Migration added to addMigrations;
 * no destructive fallback is configured, so a missing step makes opening an older database fail.
 */
@Database(entities = [LogEntry::class, Dog::class], version = 9, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun logDao(): LogDao
    abstract fun dogDao(): DogDao

    companion object {
        /**
         * Volatile makes an instance written under the lock visible to threads that read it
         * without taking the lock.
         */
        @Volatile private var INSTANCE: AppDatabase? = null
        /**
         * The first null check lets callers skip the lock once the database exists.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The second check stops a thread that waited on the lock from building a second
                // instance; applicationContext keeps the singleton from holding an Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "hundeschiss_db")
                    .addMigrations(
                        MIGRATION_1_2, MIGRATION_2_3,
                        MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                        MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9
                    )
                    .build().also { INSTANCE = it }
            }
    }
}

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite only accepts a NOT NULL added column with a default, so every existing row
        // becomes 'POOP'.
        database.execSQL("ALTER TABLE log_entries ADD COLUMN eventType TEXT NOT NULL DEFAULT 'POOP'")
    }
}
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE log_entries ADD COLUMN poopSize TEXT NOT NULL DEFAULT 'MEDIUM'")
    }
}
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE log_entries ADD COLUMN peeColor TEXT NOT NULL DEFAULT 'GELB'")
        // Rows from before version 4 get empty strings for photoPath and address.
        database.execSQL("ALTER TABLE log_entries ADD COLUMN photoPath TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE log_entries ADD COLUMN address TEXT NOT NULL DEFAULT ''")
    }
}
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // These columns must match the Dog entity as it stood at version 5, because Room checks
        // the table against the entity after migrating; the sync columns are added in
        // MIGRATION_8_9.
        database.execSQL("""CREATE TABLE IF NOT EXISTS `dogs` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `name` TEXT NOT NULL,
                `gender` TEXT NOT NULL,
                `age` INTEGER NOT NULL,
                `race` TEXT NOT NULL,
                `photoPath` TEXT NOT NULL
            )""")
        // Entries logged before dogs existed all get dogId 0.
        database.execSQL("ALTER TABLE log_entries ADD COLUMN dogId INTEGER NOT NULL DEFAULT 0")
    }
}
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE log_entries ADD COLUMN poopColor TEXT NOT NULL DEFAULT ''")
    }
}
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE log_entries ADD COLUMN peeTime TEXT NOT NULL DEFAULT ''")
    }
}
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE log_entries ADD COLUMN medAmount TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE log_entries ADD COLUMN medType TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE log_entries ADD COLUMN foodAmount TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE log_entries ADD COLUMN foodType TEXT NOT NULL DEFAULT ''")
    }
}
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Add sync columns to log_entries
        database.execSQL("ALTER TABLE log_entries ADD COLUMN serverId TEXT NOT NULL DEFAULT ''")
        // Old rows get modifiedAt 0 and isDeleted 0; Room stores the entity's Boolean isDeleted as
        // INTEGER 0 or 1.
        database.execSQL("ALTER TABLE log_entries ADD COLUMN modifiedAt INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE log_entries ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
        // Add sync columns to dogs
        database.execSQL("ALTER TABLE dogs ADD COLUMN serverId TEXT NOT NULL DEFAULT ''")
        database.execSQL("ALTER TABLE dogs ADD COLUMN modifiedAt INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE dogs ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
    }
}
