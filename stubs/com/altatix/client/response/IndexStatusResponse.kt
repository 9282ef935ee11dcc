// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** The indexing state of a folder. */
data class IndexStatusResponse(val folder: String?, val state: String)
