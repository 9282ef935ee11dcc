// Stand-in for the maker's code indexer: one line that a text search matched.
package com.altatix.codeindexer.search

/** A matching [line] (1-based) of [path] and its [text]. */
data class ChunkLineMatch(val path: String, val line: Int, val text: String)
