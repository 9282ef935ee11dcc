/*
 * Answers read-only queries over the graph held by GraphStore: a summary, function counts per
 * file, text search, lookup by id, a node's neighbourhood and a bounded call subgraph. Every query
 * that returns nodes passes them through resolveLabels, which fetches labels from the store in one
 * batch and keeps the node order. Function counts are cached against the identity of the graph
 * object, so a new graph from the store forces a recount.
 */
package app.git

import com.altatix.client.response.AroundResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.FunctionCountsResponse
import com.altatix.client.response.FunctionsResponse
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummaryResponse
import com.altatix.client.response.SubgraphResponse

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

class GraphQueryService(private val store: GraphStore) {
    /**
     * The graph is held weakly, so this cache alone does not keep a replaced graph reachable.
     */
    private val cachedCounts = AtomicReference<Pair<WeakReference<GraphResponse>, FunctionCountsResponse>?>(null)

    fun summarize(): GraphSummaryResponse = store.graph().toSummary()

    fun countFunctionsByFile(): FunctionCountsResponse {
        val graph = store.graph()
        // Reference identity is compared, so an equal but distinct graph object still triggers a
        // recount.
        cachedCounts.get()?.let { (holder, cached) ->
            if (holder.get() === graph) return cached
        }
        val counts = graph.nodes
            .filter { it.isFunctionNode() }
            .groupingBy { it.file }
            .eachCount()
        return FunctionCountsResponse(counts).also {
            cachedCounts.set(WeakReference(graph) to it)
        }
    }

    suspend fun searchFunctions(file: String?, dir: String, query: String, limit: Int): FunctionsResponse {
        val q = query.trim().lowercase()
        val matched = store.graph().nodes.asSequence()
            .filter { node ->
                if (file != null) {
                    node.file == file
                } else {
                    // A file filter matches nodes of every kind, class and element included. The
                    // "/" suffix means dir "src" matches "src/a.kt" but not "srcx/a.kt".
                    node.isFunctionNode() && (dir.isEmpty() || node.file.startsWith("$dir/"))
                }
            }
            .filter { q.isEmpty() || it.matchesText(q) }
            .toList()
        // The total counts every match before the limit is applied; a limit of 0 becomes 1 and
        // 1000 becomes 500.
        val nodes = matched.sortedWith(compareBy(FlowNode::file, FlowNode::startLine))
            .take(limit.coerceIn(1, 500))
            .let { resolveLabels(it) }
        return FunctionsResponse(nodes = nodes, total = matched.size)
    }

    suspend fun findNodes(ids: Collection<String>): List<FlowNode> {
        // Only the first 500 ids are looked up, and ids with no node are dropped.
        val found = ids.take(500).mapNotNull { store.node(it) }
        return resolveLabels(found)
    }

    suspend fun findAround(id: String): AroundResponse? {
        val center = store.node(id) ?: return null
        val outgoing = store.edges(id, outgoing = true)
        val incoming = store.edges(id, outgoing = false)
        // The set removes duplicate neighbours and the centre itself, so a self-call does not list
        // it twice.
        val neighbourIds = (outgoing.map { it.to } + incoming.map { it.from }).toSet() - id
        // The centre stays first, so resolved.first() is always the centre node.
        val relatedNodes = listOf(center) + neighbourIds.mapNotNull { store.node(it) }
        val resolved = resolveLabels(relatedNodes)
        return AroundResponse(
            node = resolved.first(),
            outgoing = outgoing,
            incoming = incoming,
            related = resolved.drop(1),
        )
    }

    /** Call graph around [id]: callees up to two steps away and direct callers, at most [depth] nodes. */
    suspend fun buildSubgraph(id: String, depth: Int): SubgraphResponse? {
        store.node(id) ?: return null
        val cap = depth.coerceIn(1, 500)
        // The root counts toward the cap, so a depth of 1 returns only the root.
        val visited = linkedSetOf(id)
        var frontier = listOf(id)
        repeat(2) { // follow outgoing calls two steps
            val next = mutableListOf<String>()
            for (current in frontier) {
                for (edge in store.edges(current, outgoing = true)) {
                    // Non-call edges are skipped, and nothing more is added once visited reaches
                    // the cap.
                    val neighbour = edge.to
                    if (edge.kind == "call" && visited.size < cap && visited.add(neighbour)) {
                        next += neighbour
                    }
                }
            }
            frontier = next
        }
        // Callers are added one step deep and are not expanded further.
        for (edge in store.edges(id, outgoing = false)) {
            val caller = edge.from
            if (edge.kind == "call" && visited.size < cap) {
                visited += caller
            }
        }
        // Keeps only edges whose both ends are in the subgraph, of any kind.
        val edges = visited.flatMap { store.edges(it, outgoing = true) }
            .filter { it.to in visited }
        val nodes = visited.mapNotNull { store.node(it) }
        return SubgraphResponse(resolveLabels(nodes), edges)
    }

    /** Replaces each node's label with the one the store holds for its id, where there is one. */
    private suspend fun resolveLabels(nodes: List<FlowNode>): List<FlowNode> {
        // Skips the store call for an empty list.
        if (nodes.isEmpty()) return nodes
        val labels = store.labelsOf(nodes.map { it.id })
        return nodes.map { node -> labels[node.id]?.let { node.copy(label = it) } ?: node }
    }

    companion object {
        fun GraphResponse.toSummary() = GraphSummaryResponse(
            root = root,
            nodes = nodes.size,
            edges = edges.size,
            files = files,
            skippedFiles = skippedFiles,
            unresolvedCalls = unresolvedCalls,
            generatedAt = generatedAt,
        )

        /**
         * Any other kind counts as a function.
         */
        private fun FlowNode.isFunctionNode() = kind != "class" && kind != "element"

        private fun FlowNode.matchesText(query: String): Boolean =
            if (query.contains(' ')) {
                "$label $owner $file".lowercase().contains(query)
            } else {
                label.contains(query, ignoreCase = true) ||
                    owner.contains(query, ignoreCase = true) ||
                    file.contains(query, ignoreCase = true)
            }
    }
}
