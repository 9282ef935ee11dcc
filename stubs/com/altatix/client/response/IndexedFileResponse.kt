// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** One indexed file. */
data class IndexedFileResponse(val path: String?)
