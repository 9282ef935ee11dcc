package com.altatix.workspace

import app.git.CodeIndex
import com.altatix.workspace.watch.WatchMark
import kotlinx.coroutines.CoroutineScope

/**
 * Record the watch event in the symbol index; a failure comes back in the result.
 */
internal class RecordWatchEvent(
    private val index: CodeIndex,
    private val mark: WatchMark,
) {
    /**
     * Failures from record are not thrown here; they come back as a failed Result for the caller
     * to check.
     */
    suspend fun runRecordEvent(scope: CoroutineScope) = runCatching {
        index.symbolIndex.record(
            mapOf(
                "watch_event_id" to mark.id.toString(),
                "watch_device" to mark.device,
            ),
        )
    }
}
