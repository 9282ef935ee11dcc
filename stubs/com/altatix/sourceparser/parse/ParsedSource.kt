// Stand-in for the maker's source parser: what it parsed out of one file.
package com.altatix.sourceparser.parse

import com.altatix.codeindexer.model.TypeRefRow

/** A parsed file: its package, its symbols, the names it calls and its type references. */
data class ParsedSource(
    val pkg: String?,
    val symbols: List<ParsedSymbol>,
    val calls: List<String> = emptyList(),
    val typeRefs: List<TypeRefRow> = emptyList(),
)
