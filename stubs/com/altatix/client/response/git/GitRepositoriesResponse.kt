// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response.git

/** The git repositories of the open folder. */
data class GitRepositoriesResponse(val scopeId: String?, val repositories: List<GitRepositoryResponse>)
