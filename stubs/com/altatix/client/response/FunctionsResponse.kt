// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** One page of matching functions and how many matched in all. */
data class FunctionsResponse(val nodes: List<FlowNode>, val total: Int)
