/*
 * Reads the graph, nodes, edges and labels tables and keeps the whole graph in memory. The one-row
 * graph table acts as a header: graph compares it with the cached copy stripped of nodes and
 * edges, and reloads every node and edge only when they differ. The other lookups query the tables
 * each time they are called.
 */
package app.git

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path

/** The code graph that the indexer stored in the [database], with its display labels. */
class GraphStore(private val database: SqliteDatabase) {
    /**
     * Volatile so a graph built on one thread is seen by the others; two threads that miss at the
     * same moment both rebuild, and the last write stays.
     */
    @Volatile
    private var cached: GraphResponse? = null

    /** The stored graph; the same instance until the stored one changes. */
    fun graph(): GraphResponse {
        val header = header() ?: throw ApiException(404, "No folder open")
        // The copies are compared by value, so a changed root, count or generated_at makes the
        // cache miss.
        cached?.takeIf { it.copy(nodes = emptyList(), edges = emptyList()) == header }?.let { return it }
        // The where clause 1 = 1 is always true, so these helpers fetch every row in rowid order.
        return header.copy(nodes = nodes("1 = 1"), edges = edges("1 = 1")).also { cached = it }
    }

    fun node(id: String): FlowNode? = nodes("id = ?", id).firstOrNull()

    /** The edges that start at [id] when [outgoing], else the ones that end there. */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = edges(if (outgoing) "from_id = ?" else "to_id = ?", id)

    /** The stored display label of each of [ids] that has one. */
    fun labelsOf(ids: List<String>): Map<String, String> =
        database.query("SELECT id, label FROM labels WHERE id IN (${placeholders(ids.size)})", *ids.toTypedArray()) {
            it.getString(1) to it.getString(2)
        }.toMap()

    /** The root folder of the stored graph; null when no graph is stored. */
    fun currentFolder(): Path? = header()?.root?.let { Path.of(it) }

    /** The stored graph's root and counts, with no nodes or edges; null when no graph is stored. */
    private fun header(): GraphResponse? =
        database.query("SELECT root, files, skipped_files, unresolved_calls, generated_at FROM graph LIMIT 1") {
            GraphResponse(it.getString(1), emptyList(), emptyList(), it.getInt(2), it.getInt(3), it.getInt(4), it.getLong(5))
        }.firstOrNull()

    /**
     * where is pasted into the SQL as text, so callers pass values only through args, bound to its
     * ? marks.
     */
    private fun nodes(where: String, vararg args: Any?): List<FlowNode> =
        database.query(
            "SELECT id, file, label, owner, kind, start_line, end_line, snippet FROM nodes WHERE $where ORDER BY rowid",
            *args,
        ) { FlowNode(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getInt(6), it.getInt(7), it.getString(8)) }

    private fun edges(where: String, vararg args: Any?): List<FlowEdge> =
        database.query("SELECT from_id, to_id, kind, line, confidence FROM edges WHERE $where ORDER BY rowid", *args) {
            FlowEdge(it.getString(1), it.getString(2), it.getString(3), it.getInt(4), it.getString(5))
        }
}
