package app.git

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.codeindexer.search.CodeSearch
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.min

/**
 * What a question can read of the code: one checkout's [graph], the
 * [database] the indexer wrote, and the files under [root].
 */
internal class CodeIndex(
    val root: Path,
    val database: SqliteDatabase,
    val textStore: TextStore,
    val symbolIndex: SymbolIndex,
    val graph: GraphResponse,
    val graphName: String?,
) : SourceIndex {
    /** id → node. */
    val nodesById: Map<String, FlowNode> = HashMap<String, FlowNode>(graph.nodes.size * 4 / 3 + 1).apply {
        // A repeated id keeps the last node. The capacity is sized so that filling the map at the
        // default 0.75 load factor never rehashes.
        for (node in graph.nodes) put(node.id, node)
    }

    /** from → its edges. */
    val outgoingEdges: Map<String, List<FlowEdge>> = graph.edges.groupBySharedList { it.from }

    /** to → its edges. */
    val incomingEdges: Map<String, List<FlowEdge>> = graph.edges.groupBySharedList { it.to }

    val search: CodeSearch = CodeSearch(symbolIndex, textStore)

    /** File access built on the database and the checkout root. */
    val fileSystem: CheckoutFiles = CheckoutFiles(DatabaseFiles(database), root)

    val graphStore: GraphStore = GraphStore(database)

    /**
     * Groups edges by [keyOf]; a group of one becomes a single-element list,
     * larger groups are trimmed to their size.
     */
    private fun List<FlowEdge>.groupBySharedList(keyOf: (FlowEdge) -> String): Map<String, List<FlowEdge>> {
        val groups = HashMap<String, ArrayList<FlowEdge>>()
        for (edge in this) {
            groups.computeIfAbsent(keyOf(edge)) { ArrayList(2) }.add(edge)
        }
        val result = HashMap<String, List<FlowEdge>>(groups.size * 4 / 3 + 1)
        for ((key, edges) in groups) {
            // A group of one is copied into an immutable single-element list, so its two-slot
            // ArrayList can be dropped.
            result[key] = if (edges.size == 1) listOf(edges[0]) else edges.apply { trimToSize() }
        }
        return result
    }

    override fun readSpan(
        path: String,
        startLine: Int,
        endLine: Int,
        maxLines: Int,
    ): CodeSpanResponse? {
        val lines = readLines(path) ?: return null
        // An empty file returns null here, because coerceIn below throws when its lower bound
        // exceeds its upper bound.
        if (lines.isEmpty()) return null
        val start = startLine.coerceIn(1, lines.size)
        val end = endLine.coerceIn(start, lines.size)
        val cap = maxLines.coerceIn(1, 400)
        val shownEnd = min(end, start + cap - 1)

        return CodeSpanResponse(
            path = path,
            language = Language.detect(path) { "" }?.id ?: "text",
            startLine = start,
            endLine = shownEnd,
            content = lines.subList(start - 1, shownEnd).joinToString("\n"),
            truncated = shownEnd < end,
        )
    }

    /** The lines of an indexed file, read from the checkout and confined to its root. */
    private fun readLines(path: String): List<String>? {
        if (!symbolIndex.hasFile(path)) return null
        // Normalizing before the startsWith check makes a path whose .. segments climb out of root
        // return null.
        val resolved = root.resolve(path).normalize()
        if (!resolved.startsWith(root) || !Files.isRegularFile(resolved)) return null
        // A read failure, such as bytes that are not valid UTF-8, yields null rather than an
        // exception.
        return runCatching { Files.readAllLines(resolved) }.getOrNull()
    }

    override fun findNode(id: String): FlowNode? = nodesById[id]

    override fun getEdges(id: String): List<FlowEdge> = incomingEdges[id].orEmpty()

    override fun getOutEdges(id: String): List<FlowEdge> = outgoingEdges[id].orEmpty()

    override fun findSymbol(id: String): SymbolRow? = symbolIndex.findSymbol(id)

    override fun getBlocks(id: String): List<ParsedBlock> =
        symbolIndex.parsedFile(id)?.second.orEmpty()

    fun findSymbolsByName(name: String): List<SymbolRow> = symbolIndex.symbolsNamed(name)

    override fun findSymbolsByName(names: Set<String>): List<SymbolRow> = symbolIndex.symbolsIn(names)

    fun findTypeRefs(name: String): List<TypeRefRow> = symbolIndex.typeRefsNamed(name)

    override fun getPackage(path: String): String? = symbolIndex.filePackage(path)

    override fun containsFile(path: String): Boolean = symbolIndex.hasFile(path)

    /** Whole-file text of an indexed file, null when it cannot be read. */
    fun readFileText(path: String): String? = readLines(path)?.joinToString("\n")

    override fun getFileContent(path: String): String? = readFileText(path)

    override fun listSymbols(path: String): List<SymbolRow> = symbolIndex.findSymbols(path, false)

    override fun listTypeRefs(path: String): List<TypeRefRow> = symbolIndex.findTypeRefs(path)

    /** Closes the text store and the database. */
    fun close() {
        // Both are best-effort.
        runCatching { textStore.close() }
        // This runs even when closing the text store threw, so the database is still closed.
        runCatching { database.close() }
    }
}
