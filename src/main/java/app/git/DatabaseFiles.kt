package app.git

import com.altatix.sqlite.SqliteDatabase

/** The files that the index [database] holds. */
class DatabaseFiles(val database: SqliteDatabase)
