/*
 * Ranks the index's exact-name matches by their distance from a file. sortedBy is stable, so
 * within each rank the index's path-and-line order stays.
 */
package app.git

import com.altatix.codeindexer.model.SymbolRow

/** Finds the symbols of a name, nearest first. */
internal class SymbolSearch(private val index: CodeIndex) {
    /** The symbols named [name]: those in [path] first, then those in its folder, then the rest. */
    fun search(name: String, path: String): List<SymbolRow> {
        // A path with no / gets the folder "", so files at the root count as sharing a folder.
        val folder = path.substringBeforeLast('/', "")
        return index.symbolIndex.symbolsNamed(name).sortedBy {
            when {
                it.path == path -> 0
                it.path.substringBeforeLast('/', "") == folder -> 1
                else -> 2
            }
        }
    }
}
