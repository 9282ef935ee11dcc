// Stand-in for the maker's code indexer: a type reference row as the index stores it.
package com.altatix.codeindexer.model

/** One use of a type name in a file, such as an import. */
data class TypeRefRow(
    val path: String,
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String?,
    val alias: String?,
    val family: String,
)
