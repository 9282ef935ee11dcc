// Stand-in for the maker's code indexer: a symbol row as the index stores it.
package com.altatix.codeindexer.model

/** One declared symbol of an indexed file. */
data class SymbolRow(
    val id: String,
    val path: String,
    val name: String,
    val owner: String?,
    val kind: String,
    val callable: Boolean,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String?,
    val snippet: String?,
)
