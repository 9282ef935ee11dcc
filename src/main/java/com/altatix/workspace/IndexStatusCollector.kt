/*
 * Wraps a downstream collector so that each index status passes through the manager's mapping
 * before it is emitted, in the order it arrives.
 */
package com.altatix.workspace

import com.altatix.client.response.IndexStatusResponse
import kotlinx.coroutines.flow.FlowCollector

/**
 * Pass each status on, mapped by the manager.
 */
internal class IndexStatusCollector(
    private val collector: FlowCollector<IndexStatusResponse>,
    private val manager: DefaultWorkspaceManager,
) : FlowCollector<IndexStatusResponse> {
    override suspend fun emit(value: IndexStatusResponse) {
        collector.emit(manager.mapStatus(value))
    }
}
