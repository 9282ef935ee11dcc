// Stand-in for the maker's client library: a response type with the fields its callers use.
package com.altatix.client.response

/** File to the number of functions in it. */
data class FunctionCountsResponse(val counts: Map<String, Int>)
