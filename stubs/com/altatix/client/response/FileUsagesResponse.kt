// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** The usages of a file or folder, grouped by the file they are in. */
data class FileUsagesResponse(
    val path: String,
    val recursive: Boolean,
    val symbolCount: Int,
    val files: List<FileUsageGroup>,
    val totalSites: Int,
    val truncatedSites: Int,
    val testSites: Int,
)
