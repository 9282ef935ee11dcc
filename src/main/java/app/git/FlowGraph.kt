package app.git

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode

/**
 * The graph of an overlay: the nodes and edges parsed from its files, the ids whose edges changed,
 * and the paths the overlay owns.
 */
internal class FlowGraph(
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
    val dirtyIds: Set<String>,
    val overlayPaths: Set<String>,
)
