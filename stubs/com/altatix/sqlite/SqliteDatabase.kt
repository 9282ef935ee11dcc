// Stand-in for the maker's SQLite library, on sqlite-jdbc: one connection to one database file.
package com.altatix.sqlite

import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet

/** A SQLite database file, used by one caller at a time. */
class SqliteDatabase(path: Path) : AutoCloseable {
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$path")

    /** Runs [sql] with [args] bound in order, mapping each result row with [row]. */
    @Synchronized
    fun <T> query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> =
        prepare(sql, args).use { statement ->
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(row(rows)) } }
        }

    /** Runs one statement with [args] bound in order; returns the number of rows it changed. */
    @Synchronized
    fun update(sql: String, vararg args: Any?): Int = prepare(sql, args).use { it.executeUpdate() }

    private fun prepare(sql: String, args: Array<out Any?>): PreparedStatement =
        connection.prepareStatement(sql).apply { args.forEachIndexed { i, arg -> setObject(i + 1, arg) } }

    @Synchronized
    override fun close() = connection.close()
}
