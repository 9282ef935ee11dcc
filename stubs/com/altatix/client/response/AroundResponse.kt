// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** A node with its edges and the nodes at their other ends. */
data class AroundResponse(
    val node: FlowNode,
    val outgoing: List<FlowEdge>,
    val incoming: List<FlowEdge>,
    val related: List<FlowNode>,
)
