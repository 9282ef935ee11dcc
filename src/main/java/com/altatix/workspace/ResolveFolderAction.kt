package com.altatix.workspace

import app.git.ApiException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolve a path to its real folder, which must exist and be a directory.
 */
internal class ResolveFolderAction(
    private val path: Path,
) {
    suspend fun runResolveFolder(): Path {
        val real = try {
            // toRealPath fails when the path does not exist, and any failure becomes a 404.
            path.toAbsolutePath().normalize().toRealPath()
        } catch (e: Exception) {
            throw ApiException(404, "Folder not found: $path")
        }
        // Symbolic links are already resolved, so this checks the real target.
        if (!Files.isDirectory(real)) throw ApiException(400, "Not a folder: $real")
        return real
    }
}
