// Stand-in for the maker's code indexer: a definition that a compiler run recorded.
package com.altatix.codeindexer.compiler

/** Where a name is defined: [path] and 1-based [line]. */
data class CompilerDefinition(val path: String, val line: Int)
