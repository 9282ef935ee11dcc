// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response.git

/** One git repository, by its path relative to the open folder, with its head branch. */
data class GitRepositoryResponse(val path: String, val displayPath: String, val head: String?)
