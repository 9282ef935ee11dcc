/*
 * Builds two regexes from the name and tests each line with one of them, keeping the numbers of
 * the lines that match.
 */
package app.git

/** Finds the lines of a text where a name stands. */
object LineMatcher {
    /**
     * The 1-based lines of [text] (the file [path]) where [name] stands as a whole word. With an
     * [owner], a line outside [range] counts only where the name is reached as a member, `.name`.
     */
    fun matchLines(path: String, text: String, name: String, owner: String?, range: IntRange?): List<Int> {
        // The lookarounds count letters, digits, _ and $ as parts of a word, so for add, a line
        // holding adder or $add does not match.
        val word = Regex("""(?<![\w$])${Regex.escape(name)}(?![\w$])""")
        val member = Regex("""\.\s*${Regex.escape(name)}(?![\w$])""")
        return text.lines().withIndex().filter { (index, line) ->
            val inRange = owner == null || (range != null && index + 1 in range)
            (if (inRange) word else member).containsMatchIn(line)
        }.map { it.index + 1 }
    }
}
