/*
 * Joins a folder's name and a repository's relative path into a label; shop and lib/core give
 * shop/lib/core.
 */
package app.git

import java.nio.file.Path

/** Names repositories for display. */
object RepoPathHelper {
    /** The folder [real]'s name, followed by the repository's [relative] path when it has one. */
    fun displayPath(real: Path, relative: String): String {
        val name = real.fileName?.toString() ?: real.toString()
        return if (relative.isEmpty()) name else "$name/$relative"
    }
}
