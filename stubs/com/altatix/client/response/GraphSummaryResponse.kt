// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** The counts of a code graph. */
data class GraphSummaryResponse(
    val root: String,
    val nodes: Int,
    val edges: Int,
    val files: Int,
    val skippedFiles: Int,
    val unresolvedCalls: Int,
    val generatedAt: Long,
)
