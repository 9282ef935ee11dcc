package com.altatix.workspace

import java.nio.file.Path

/**
 * Identifies a file tree by its [root] together with the workspace's [position], [writes] count and
 * [epoch].
 */
internal data class FileTreeKey(val root: Path, val position: Long, val writes: Long, val epoch: Long)
