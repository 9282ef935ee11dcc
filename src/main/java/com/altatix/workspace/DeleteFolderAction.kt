package com.altatix.workspace

import app.git.ApiException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Forget the folder and, if asked, delete the directory that holds its normalized path.
 */
internal class DeleteFolderAction(
    private val folder: String,
    private val manager: DefaultWorkspaceManager,
    private val deleteFiles: Boolean,
) {
    suspend fun runDeleteFolder() {
        // The match is by exact string, so the folder must equal the open root's toString to be
        // refused with 409.
        if (folder == manager.currentIndex?.root?.toString()) {
            throw ApiException(409, "That folder is open. Open another one first.")
        }
        // With no registry nothing is forgotten, yet files below may still be deleted.
        manager.registry?.remove(folder)
        if (deleteFiles) removeFolderDirectory()
    }

    private fun removeFolderDirectory() {
        // This removes the parent of the normalized path and everything under it.
        val parent = manager.normalizer(Path.of(folder)).parent
        if (Files.isDirectory(parent)) {
            // Deepest paths first, so each directory is empty when it is deleted.
            Files.walk(parent).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { deletePath(it) }
            }
        }
    }

    private fun deletePath(path: Path) {
        Files.deleteIfExists(path)
    }
}
