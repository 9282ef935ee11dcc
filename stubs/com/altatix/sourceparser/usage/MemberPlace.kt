// Stand-in for the maker's source parser: a name found at a place in the code.
package com.altatix.sourceparser.usage

/** A [name], and the type it is a member of when it is one. */
data class MemberPlace(val name: String, val owner: String?)
