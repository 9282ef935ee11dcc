// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** One usage site: a line and what it uses. */
data class FileUsageSite(
    val line: Int,
    val text: String,
    val callerNodeId: String,
    val owner: String,
    val target: String,
    val name: String,
    val confidence: String,
    val usageKind: String? = null,
    val typeKind: String? = null,
)
