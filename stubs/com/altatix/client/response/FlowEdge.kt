// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** An edge of the code graph, such as a call from [from] to [to] on [line]. */
data class FlowEdge(
    val from: String,
    val to: String,
    val kind: String,
    val line: Int,
    val confidence: String,
)
