// Stand-in for the maker's source parser: a symbol it parsed from a file.
package com.altatix.sourceparser.parse

/** One declared symbol of a parsed file, with its [blocks]. */
data class ParsedSymbol(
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
    val snippet: String,
    val blocks: List<ParsedBlock> = emptyList(),
)
