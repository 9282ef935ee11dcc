// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** A node of the code graph: one symbol of one file. */
data class FlowNode(
    val id: String,
    val file: String,
    val label: String,
    val owner: String,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val snippet: String = "",
)
