/*
 * Room database with five tables (tabs, history, bookmarks, downloads, private folder) and one DAO
 * accessor for each. Column types Room cannot store directly go through Converter. Callers reach
 * it only through getInstance, which builds one shared instance for the process. The schema is
 * version 1, no migrations are declared, and the schema is not exported.
 */
package com.downloader.video.ins.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Database(entities = [Tabs::class, History::class, Bookmark::class, Downloads::class, PrivateFolder::class],
        version = 1, exportSchema = false)
@TypeConverters(Converter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun tabsDao(): TabsDao
    abstract fun historyDao(): HistoryDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun downloadsDao(): DownloadsDao
    abstract fun privateFolderDao(): PrivateFolderDao

    companion object {

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The volatile read outside the lock skips synchronization once the database exists. The
         * second check inside the lock stops two threads that raced past the first check from
         * building separate databases.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) { INSTANCE ?:
                buildDatabase(context).also { INSTANCE = it }
            }
        }

        // Seeds a default "Homepage" tab when the database is first created
        private fun buildDatabase(context: Context) =
                Room.databaseBuilder(context, AppDatabase::class.java, "DownloadPro")
                        .addCallback(object : RoomDatabase.Callback() {
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                super.onCreate(db)
                                // The seed insert runs in a coroutine so it does not block the
                                // database open that triggered onCreate. By then INSTANCE is
                                // already set, because build() returns before the file is first
                                // opened.
                                GlobalScope.launch {
                                    getInstance(context).tabsDao().insert(
                                            Tabs(
                                                    null, "Homepage",
                                                    null, null, false
                                            )
                                    )
                                }
                            }
                        }
                        ).build()
    }


}
