// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** The usage sites in one file. */
data class FileUsageGroup(val path: String, val sites: List<FileUsageSite>, val test: Boolean)
