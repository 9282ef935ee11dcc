// Stand-in for the maker's client library: the shared JSON mapper, on Jackson 3.
package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

/** The JSON mapper the client messages are read and written with. */
object Json {
    val mapper: ObjectMapper = JsonMapper.builder().build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
