/*
 * Holds the open index in a volatile field that openIndex replaces, and uses that index to fill in
 * a status that names no folder.
 */
package com.altatix.workspace

import app.git.CodeIndex
import app.git.RepositoryRegistry
import com.altatix.client.response.IndexStatusResponse
import java.nio.file.Path

/**
 * Holds the workspace's open code index, the [registry] of its folders' repositories, and the
 * [normalizer] that gives a folder's index file.
 */
internal class DefaultWorkspaceManager(
    val registry: RepositoryRegistry?,
    val normalizer: (Path) -> Path,
) {
    /**
     * Volatile so an index set by openIndex is seen by threads that read it without a lock.
     */
    @Volatile
    var currentIndex: CodeIndex? = null

    suspend fun openIndex(index: CodeIndex) {
        currentIndex = index
    }

    /** [status], with the open folder on it where it names none. */
    fun mapStatus(status: IndexStatusResponse): IndexStatusResponse =
        if (status.folder != null) status else status.copy(folder = currentIndex?.root?.toString())
}
