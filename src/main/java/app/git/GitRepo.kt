/*
 * Wraps a JGit Repository located from a folder and answers branch and ref questions from its ref
 * database. open returns null when no git directory is found, and close releases the repository.
 */
package app.git

import java.nio.file.Path
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** One open git repository, read with JGit. */
class GitRepo private constructor(private val repository: Repository) : AutoCloseable {
    /** The commit a ref points at. */
    data class Revision(val sha: String)

    /** The branch HEAD is on, or its commit when it is detached. */
    fun headRef(): String? = repository.branch

    /** The local branches, then the remote-tracking ones such as `origin/main`. */
    fun branchNames(): List<String> =
        listOf(Constants.R_HEADS, Constants.R_REMOTES).flatMap { prefix ->
            repository.refDatabase.getRefsByPrefix(prefix).map { it.name.removePrefix(prefix) }
        }

    /** What the full [ref] name points at; null when there is no such ref or it points at nothing yet. */
    fun revisionOf(ref: String): Revision? = repository.exactRef(ref)?.objectId?.let { Revision(it.name) }

    override fun close() = repository.close()

    companion object {
        /** The repository that [dir] is in; null when it is in none. */
        fun open(dir: Path): GitRepo? {
            // findGitDir searches the folder and its parents for a git directory and leaves gitDir
            // null when there is none, so build runs only once a repository has been found.
            val builder = FileRepositoryBuilder().findGitDir(dir.toFile())
            return builder.gitDir?.let { GitRepo(builder.build()) }
        }
    }
}
