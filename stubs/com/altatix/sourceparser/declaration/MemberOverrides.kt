// Stand-in for the maker's source parser: finds the members a file declares as overrides.
package com.altatix.sourceparser.declaration

/** The members of a source text that override a supertype's. */
object MemberOverrides {
    /** A 1-based [line] and 0-based [character] in a text. */
    data class Place(val line: Int, val character: Int)

    /** An overriding member: its [name] and where the name stands. */
    data class Declaration(val name: String, val place: Place)

    /** Kotlin's `override fun|val|var name`, and a Java method after `@Override`. */
    private val OVERRIDE = Regex(
        """\boverride\s+(?:\w+\s+)*(?:fun|val|var)\s+(?:<[^>]*>\s*)?(?:[\w.<>?]+\.)?(\w+)""" +
            """|@Override\s+(?:[\w<>\[\],.?]+\s+)*(\w+)\s*\(""",
    )

    /** The overriding members declared in [text] of [path]; the [supertype] is not checked. */
    fun findOverrides(path: String, text: String, supertype: String): List<Declaration> =
        OVERRIDE.findAll(text).map { match ->
            val name = match.groups[1] ?: match.groups[2]!!
            val before = text.substring(0, name.range.first)
            Declaration(name.value, Place(before.count { it == '\n' } + 1, name.range.first - before.lastIndexOf('\n') - 1))
        }.toList()
}
