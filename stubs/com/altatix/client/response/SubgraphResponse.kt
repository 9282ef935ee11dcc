// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** A part of the code graph. */
data class SubgraphResponse(val nodes: List<FlowNode>, val edges: List<FlowEdge>)
