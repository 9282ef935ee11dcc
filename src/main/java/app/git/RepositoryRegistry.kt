/*
 * Keeps, per absolute normalized folder path, a concurrent set of repository paths relative to
 * that folder. scan walks a few levels down and add checks one given path, and both only add to
 * the set. discover filters the set to paths whose .git still exists, so repositories that were
 * removed are hidden but not forgotten. scopeFor derives a name-based UUID from the folder key, so
 * the same folder always gets the same id.
 */
package app.git

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Per folder, the git repositories in it, by their paths relative to the folder ("" for itself). */
class RepositoryRegistry {
    /** The repositories of one folder, known to clients by [id]. */
    data class Scope(val id: String)

    /**
     * Keyed by key(folder); the sets are concurrent, so scan and add on different threads can add
     * to them at once.
     */
    private val repositories = ConcurrentHashMap<String, MutableSet<String>>()

    /** Looks for repositories in [folder] and up to [SCAN_DEPTH] folders below it, hidden ones left out. */
    fun scan(folder: Path) {
        val found = LinkedHashSet<String>()
        find(folder, folder, 0, found)
        /**
         * Only adds: a repository found before and not found now stays in the set.
         */
        known(folder) += found
    }

    /** Adds the repository at [name], a path relative to [folder]; fails when there is none. */
    fun add(folder: Path, name: String) {
        val dir = folder.resolve(name).normalize()
        // The startsWith check on normalized paths rejects names such as ../other that lead out of
        // the folder.
        require(dir.startsWith(folder.normalize()) && isRepository(dir)) { "$name is not a git repository in this folder." }
        // A name of . relativizes to the empty path, which is stored as "", the key for the folder
        // itself.
        known(folder) += folder.normalize().relativize(dir).joinToString("/")
    }

    /** The repositories known in [folder] that are still there, sorted. */
    fun discover(folder: Path): List<String> =
        known(folder).filter { isRepository(folder.resolve(it)) }.sorted()

    /** The scope of [folder]; null when nothing is known of it. */
    fun scopeFor(folder: Path): Scope? =
        key(folder).takeIf { repositories.containsKey(it) }?.let { Scope(UUID.nameUUIDFromBytes(it.toByteArray()).toString()) }

    /** Forgets [folder]. */
    fun remove(folder: String) {
        repositories.remove(key(Path.of(folder)))
    }

    private fun known(folder: Path): MutableSet<String> =
        repositories.computeIfAbsent(key(folder)) { ConcurrentHashMap.newKeySet() }

    private fun find(folder: Path, dir: Path, depth: Int, found: MutableSet<String>) {
        if (isRepository(dir)) found += folder.relativize(dir).joinToString("/")
        if (depth == SCAN_DEPTH) return
        // A folder that cannot be listed counts as empty, and the scan goes on.
        val children = runCatching { Files.list(dir).use { it.toList() } }.getOrDefault(emptyList())
        for (child in children.sorted()) {
            if (!child.fileName.toString().startsWith(".") && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                find(folder, child, depth + 1, found)
            }
        }
    }

    private companion object {
        /**
         * The root is depth 0, so folders up to three levels below it are checked.
         */
        const val SCAN_DEPTH = 3

        fun key(folder: Path): String = folder.toAbsolutePath().normalize().toString()

        /**
         * A .git file counts as well as a .git folder, as in git worktrees and submodules.
         */
        fun isRepository(dir: Path): Boolean = Files.exists(dir.resolve(".git"))
    }
}
