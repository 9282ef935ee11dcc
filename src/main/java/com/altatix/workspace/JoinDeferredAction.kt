package com.altatix.workspace

import app.git.CodeIndex
import kotlinx.coroutines.Deferred

/**
 * Wait for the deferred index, if there is one, to complete.
 */
internal class JoinDeferredAction(
    private val deferred: Deferred<CodeIndex>?,
) {
    /**
     * Returns null when there is no deferred; join does not rethrow the deferred's failure.
     */
    suspend fun runJoinDeferred() = deferred?.join()
}
