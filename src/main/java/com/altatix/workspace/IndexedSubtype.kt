package com.altatix.workspace

/** An indexed subtype: its file path, position and name. */
public data class IndexedSubtype(
    public val path: String,
    public val line: Int,
    public val character: Int,
    public val name: String,
)
