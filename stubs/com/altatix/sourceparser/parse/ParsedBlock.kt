// Stand-in for the maker's source parser: a block inside a parsed symbol.
package com.altatix.sourceparser.parse

/** A block of a symbol's body, such as a branch or a loop, by its lines. */
data class ParsedBlock(val kind: String, val startLine: Int, val endLine: Int)
