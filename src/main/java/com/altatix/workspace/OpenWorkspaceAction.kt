package com.altatix.workspace

import app.git.CodeIndex

/**
 * Clear the current index, then open the given one.
 */
internal class OpenWorkspaceAction(
    private val manager: DefaultWorkspaceManager,
    private val index: CodeIndex,
) {
    suspend fun runOpenWorkspace() {
        // Cleared first, so currentIndex reads null while openIndex runs.
        manager.currentIndex = null
        manager.openIndex(index)
    }
}
