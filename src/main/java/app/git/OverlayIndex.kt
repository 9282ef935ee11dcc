package app.git

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sourceparser.parse.ParsedSymbol

/**
 * A read-through [SourceIndex] that overlays parsed overlay files on the
 * shared [base] index. The base index is never mutated: overlay symbols,
 * type references, and content resolve only for paths the overlay owns,
 * while base-owned paths are served untouched.
 *
 * For dirty symbol ids the overlay's out edges replace the base's, and base
 * edges leaving those ids are hidden from incoming-edge lookups in favour of
 * the overlay's. [findSymbolsByName] merges rows from both sides.
 */
internal class OverlayIndex(
    private val base: CodeIndex,
    /** Identifier of this overlay. */
    val overlayId: String,
    graph: FlowGraph,
    private val sources: Map<String, SourceEntry>,
) : SourceIndex {
    /**
     * On duplicate ids, associateBy keeps the last parsed symbol.
     */
    private val symbolsById: Map<String, ParsedSymbol> =
        sources.values.flatMap { it.source.symbols }.associateBy { it.id }
    private val nodesById: Map<String, FlowNode>
    private val overlayPaths: Set<String> = graph.overlayPaths

    /** Overlay out edges of dirty symbols, keyed by caller id. */
    private val dirtyOutEdges: Map<String, List<FlowEdge>>

    /** The same dirty edges, keyed by callee id. */
    private val inEdgesByTarget: Map<String, List<FlowEdge>>

    /**
     * Dirty ids reported by the graph, kept only when the base has no node
     * for the id, the base node's file belongs to the overlay, or the base's
     * out edges differ from the overlay's. For these ids the overlay's edges
     * replace the base's.
     */
    private val dirtyIds: Set<String>

    /**
     * Rough size in bytes of the overlay-owned data: the retained contents,
     * plus a flat allowance per parsed symbol, call, dirty edge, and dirty id.
     */
    val estimatedSize: Long

    init {
        // Attach each node's snippet from the parsed symbol; a missing
        // snippet becomes an empty string.
        nodesById = graph.nodes.associate { node ->
            node.id to node.copy(snippet = symbolsById[node.id]?.snippet ?: "")
        }
        val outBySource = graph.edges.groupBy { it.from }
        dirtyIds = graph.dirtyIds.filterTo(HashSet()) { id ->
            val path = base.nodesById[id]?.file
            // With no base node there is nothing to compare against, so the id stays dirty.
            path == null ||
                isOverlayPath(path) ||
                base.outgoingEdges[id].orEmpty().toSet() != outBySource[id].orEmpty().toSet()
        }
        dirtyOutEdges = outBySource.filterKeys { it in dirtyIds }
        inEdgesByTarget = dirtyOutEdges.values.flatten().groupBy { it.to }
        estimatedSize = sources.values.sumOf {
            // Two bytes per character of retained content.
            2L * it.content.length +
                400L * it.source.symbols.size +
                200L * it.source.calls.size
        } + 150L * dirtyOutEdges.values.sumOf { it.size } + 50L * dirtyIds.size
    }

    private fun isOverlayPath(path: String): Boolean =
        overlayPaths.contains(path)

    /**
     * A base node on an overlay-owned path is hidden, so a symbol absent from the overlay parse
     * yields null.
     */
    override fun findNode(id: String): FlowNode? =
        nodesById[id] ?: base.nodesById[id]?.takeIf { !isOverlayPath(it.file) }

    /**
     * Base edges from dirty callers are dropped because inEdgesByTarget supplies the overlay's
     * versions; keeping both would report stale or duplicate callers.
     */
    override fun getEdges(id: String): List<FlowEdge> =
        base.incomingEdges[id].orEmpty().filter { it.from !in dirtyIds } +
            inEdgesByTarget[id].orEmpty()

    override fun getOutEdges(id: String): List<FlowEdge> =
        if (id in dirtyIds) {
            dirtyOutEdges[id].orEmpty()
        } else {
            base.outgoingEdges[id].orEmpty()
        }

    override fun findSymbol(id: String): SymbolRow? {
        symbolsById[id]?.let { return it.toRow() }
        // Symbols are path-owned: a base row whose file the overlay now owns
        // is stale.
        return base.findSymbol(id)?.takeIf { !isOverlayPath(it.path) }
    }

    override fun getBlocks(id: String): List<ParsedBlock> =
        symbolsById[id]?.blocks
            // A symbol on an overlay-owned path that the overlay parse lacks
            // gets no blocks rather than the base's stale ones.
            ?: if (base.findSymbol(id)?.path.let { it != null && isOverlayPath(it) }) {
                emptyList()
            } else {
                base.getBlocks(id)
            }

    override fun listSymbols(path: String): List<SymbolRow> =
        if (isOverlayPath(path)) {
            sources[path]?.source?.symbols.orEmpty()
                .sortedBy { it.startLine }
                .map { it.toRow() }
        } else {
            base.listSymbols(path)
        }

    override fun findSymbolsByName(names: Set<String>): List<SymbolRow> {
        val baseRows = base.findSymbolsByName(names).filter { !isOverlayPath(it.path) }
        val overlayRows = symbolsById.values
            .filter { it.name.lowercase() in names }
            .sortedWith(compareBy({ it.path }, { it.startLine }))
            .map { it.toRow() }
        // Base rows keep the base's order; overlay rows follow, sorted by path then start line.
        return baseRows + overlayRows
    }

    override fun listTypeRefs(path: String): List<TypeRefRow> =
        if (isOverlayPath(path)) {
            sources[path]?.source?.typeRefs.orEmpty()
                .filter { it.kind == "import" }
                .map { TypeRefRow(path, it.name, it.line, it.kind, it.qualifier, it.alias, it.family) }
        } else {
            base.listTypeRefs(path)
        }

    override fun getPackage(path: String): String? =
        if (isOverlayPath(path)) sources[path]?.source?.pkg else base.getPackage(path)

    /**
     * An overlay-owned path with no source entry reports false and never falls back to the base.
     */
    override fun containsFile(path: String): Boolean =
        if (isOverlayPath(path)) path in sources else base.containsFile(path)

    override fun readSpan(
        path: String,
        startLine: Int,
        endLine: Int,
        maxLines: Int,
    ): CodeSpanResponse? {
        if (!isOverlayPath(path)) return base.readSpan(path, startLine, endLine, maxLines)
        val text = sources[path]?.content ?: return null
        val lines = text.lines()
        if (lines.isEmpty()) return null
        val start = startLine.coerceIn(1, lines.size)
        val requestedEnd = endLine.coerceIn(start, lines.size)
        // maxLines is clamped to 1..400, so start 10, endLine 900 and maxLines 1000 give end =
        // min(900, 409) = 409 with truncated true.
        val end = minOf(requestedEnd, start + maxLines.coerceIn(1, 400) - 1)
        val selected = lines.subList(start - 1, end)
        return CodeSpanResponse(
            path = path,
            language = Language.detect(path, ::emptyText)?.id ?: "text",
            startLine = start,
            endLine = end,
            content = selected.joinToString("\n"),
            truncated = end < requestedEnd,
        )
    }

    override fun getFileContent(path: String): String? =
        if (isOverlayPath(path)) sources[path]?.content else base.getFileContent(path)

    private fun ParsedSymbol.toRow(): SymbolRow = SymbolRow(
        id = id,
        path = path,
        name = name,
        owner = owner,
        kind = kind,
        callable = callable,
        language = language,
        startLine = startLine,
        endLine = endLine,
        signature = signature,
        snippet = snippet,
    )
}

private fun emptyText(): String = ""
