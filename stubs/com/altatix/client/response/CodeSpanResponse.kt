// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** A span of lines of one file. */
data class CodeSpanResponse(
    val path: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val content: String,
    val truncated: Boolean,
)
