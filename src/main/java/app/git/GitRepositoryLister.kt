/*
 * Lists git repositories under the workspace's open folder, running blocking work on the IO
 * dispatcher. Both public methods first require an open folder, then update the registry (full
 * rescan or adding one named repository) before collecting, so the response reflects that update.
 */
package app.git

import com.altatix.client.response.git.GitRepositoriesResponse
import com.altatix.client.response.git.GitRepositoryResponse
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class GitRepositoryLister(
    private val workspace: GraphStore,
    private val repositories: RepositoryRegistry
) {
    suspend fun listRepositories(): GitRepositoriesResponse {
        val path = requireFolder()
        return runInterruptible(Dispatchers.IO) { repositories.scan(path); collectRepositories(path) }
    }

    suspend fun listRepositoriesWith(repositoryName: String): GitRepositoriesResponse {
        val path = requireFolder()
        return runInterruptible(Dispatchers.IO) {
            // An IllegalArgumentException from add becomes a 404, keeping its message when it has
            // one.
            try { repositories.add(path, repositoryName) } catch (e: IllegalArgumentException) {
                throw ApiException(404, e.message ?: "No such repository in this folder.")
            }
            collectRepositories(path)
        }
    }

    private fun collectRepositories(path: Path): GitRepositoriesResponse {
        val discovered = repositories.discover(path)
        // If resolving the real path fails, the given path is used as is.
        val real = runCatching { path.toRealPath() }.getOrDefault(path)
        val scopeId = repositories.scopeFor(path)?.id
        val entries = discovered.map { relative ->
            val dir = if (relative.isEmpty()) real else real.resolve(relative)
            // Head is null when opening fails, open returns null, or reading the ref throws.
            GitRepositoryResponse(
                path = relative,
                displayPath = RepoPathHelper.displayPath(real, relative),
                head = runCatching { GitRepo.open(dir)?.use { it.headRef() } }.getOrNull()
            )
        }
        return GitRepositoriesResponse(scopeId, entries)
    }

    /**
     * Throws a 404 when no folder is open.
     */
    private fun requireFolder(): Path =
        workspace.currentFolder() ?: throw ApiException(404, "No folder open")
}
