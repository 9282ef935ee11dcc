/*
 * Answers text searches by loading stored texts from the database and scanning them in memory.
 * search narrows the rows in SQL with instr and then splits them into lines; searchNames loads
 * only the given paths and checks each name as a substring.
 */
package app.git

import com.altatix.codeindexer.search.ChunkLineMatch
import com.altatix.sqlite.SqliteDatabase

/** Text search over the file texts that the indexer stored in the [database]. */
class TextStore(private val database: SqliteDatabase) {
    /** The lines that contain [query]: those of [paths] first, then the rest, at most [limit]. */
    fun search(query: String, paths: Collection<String>, limit: Int): List<ChunkLineMatch> {
        // instr is a case-sensitive substring test, like the in-memory line filter below.
        val texts = database.query("SELECT path, content FROM texts WHERE instr(content, ?) > 0 ORDER BY path", query) {
            it.getString(1) to it.getString(2)
        }
        // Sorting on a Boolean puts false first, which here means paths in the given set, and the
        // sort is stable, so path order holds within each group. The lazy sequence stops once it
        // has limit lines.
        return texts.sortedBy { it.first !in paths }.asSequence()
            .flatMap { (path, content) ->
                content.lineSequence().withIndex()
                    .filter { query in it.value }
                    .map { ChunkLineMatch(path, it.index + 1, it.value) }
            }
            .take(limit)
            .toList()
    }

    /** Each of [names] to those of [paths] whose text mentions it. */
    fun searchNames(names: Collection<String>, paths: Collection<String>): Map<String, List<String>> {
        val texts = database.query(
            "SELECT path, content FROM texts WHERE path IN (${placeholders(paths.size)}) ORDER BY path",
            *paths.toTypedArray(),
        ) { it.getString(1) to it.getString(2) }
        return names.associateWith { name -> texts.filter { name in it.second }.map { it.first } }
    }

    /** Holds nothing of its own: the database is closed by its owner. */
    fun close() {}
}
