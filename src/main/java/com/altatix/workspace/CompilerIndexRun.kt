/*
 * Immutable internal record of one indexer run, holding two names, a Long timestamp and six
 * counts, and compared by value.
 */
package com.altatix.workspace

internal data class CompilerIndexRun(
    val indexer: String,
    val tool: String,
    val ranAt: Long,
    val files: Int,
    val linked: Int,
    val external: Int,
    val ambiguous: Int,
    val unmatched: Int,
    val stale: Int,
)
