/*
 * Walks the whole tree on every find and keeps the test files outside hidden folders. It then
 * splits them into files whose name stem matches the wanted name and the rest, which are read and
 * searched for the name as a whole word.
 */
package com.altatix.workspace

import app.git.LineMatcher
import app.git.TestPaths
import java.nio.file.Files
import java.nio.file.Path

/** Finds the test files under [root] that are named after a name or mention it. */
class TestFinder(private val root: Path) {
    /** A test [file] and its [lines] that mention the name, indexed from 0. */
    data class Hit(val file: String, val lines: List<IndexedValue<String>>)

    /** The test files [named] after the name, the others [mentioning] it, and how many were [searched]. */
    data class Found(val named: List<String>, val mentioning: List<Hit>, val searched: Int) {
        val empty: Boolean get() = named.isEmpty() && mentioning.isEmpty()
    }

    /** Test files are found by [TestPaths]; hidden folders are left out. */
    fun find(name: String): Found {
        // Paths are made relative, joined with /, and sorted, so every list returned is in path
        // order.
        val tests = Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { root.relativize(it).joinToString("/") }
                .filter { path -> path.split('/').none { it.startsWith(".") } && TestPaths.isTestPath(path) }
                .sorted()
                .toList()
        }
        val wanted = stem(name)
        // For Cart_Item the stem is cartitem, so CartItemTest.kt, test_cart_item.py and
        // cart-item.spec.ts all count as named.
        val stems = setOf(wanted, "test$wanted", "${wanted}test", "${wanted}tests", "${wanted}spec")
        val (named, others) = tests.partition { stem(it.substringAfterLast('/').substringBefore('.')) in stems }
        val mentioning = others.mapNotNull { file ->
            val text = runCatching { Files.readString(root.resolve(file)) }.getOrNull() ?: return@mapNotNull null
            val lines = text.lines()
            // Matching is a case-sensitive whole-word search; its 1-based line numbers become
            // 0-based indexes into lines.
            LineMatcher.matchLines(file, text, name, null, null)
                .takeIf { it.isNotEmpty() }
                ?.let { matched -> Hit(file, matched.map { IndexedValue(it - 1, lines[it - 1]) }) }
        }
        return Found(named, mentioning, tests.size)
    }

    /** A name as file names spell it: lower case, without `_` and `-`. */
    private fun stem(name: String): String = name.lowercase().filter { it != '_' && it != '-' }
}
