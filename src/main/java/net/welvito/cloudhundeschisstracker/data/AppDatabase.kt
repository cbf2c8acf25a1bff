package net.welvito.cloudhundeschisstracker.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Bumping this version needs a matching migration registered below; without one, Room throws on
 * opening an older database instead of upgrading it.
 */
@Database(entities = [LogEntry::class, Dog::class], version = 9, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun logDao(): LogDao
    abstract fun dogDao(): DogDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding on to an Activity.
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
