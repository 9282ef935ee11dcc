package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path

/**
 * Delete a path if it exists, dropping the result.
 */
private class DeleteFileFunction : (Path) -> Unit {
    override fun invoke(path: Path) {
        // A missing path is not an error, and the returned boolean is dropped.
        Files.deleteIfExists(path)
    }
}
