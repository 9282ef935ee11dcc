// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** A checkout's whole code graph. */
data class GraphResponse(
    val root: String,
    val nodes: List<FlowNode>,
    val edges: List<FlowEdge>,
    val files: Int,
    val skippedFiles: Int,
    val unresolvedCalls: Int,
    val generatedAt: Long,
)
