/*
 * Immutable value that ties a crossing's kind, direction and key to a file and line, where
 * symbolId may be null.
 */
package com.altatix.workspace

data class Crossing(
    val kind: String,
    val direction: String,
    val key: String,
    val file: String,
    val line: Int,
    val symbolId: String?,
    val confidence: String,
    val code: String,
)
