package com.altatix.workspace

import com.altatix.client.response.IndexStatusResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes each upstream status on to the collector through an IndexStatusCollector bound to the manager.
internal class IndexStatusFlow(
    private val upstream: Flow<IndexStatusResponse>,
    private val manager: DefaultWorkspaceManager,
) : Flow<IndexStatusResponse> {

    override suspend fun collect(collector: FlowCollector<IndexStatusResponse>) {
        // Each collect wraps the downstream collector in a new IndexStatusCollector, so separate
        // collections never share one wrapper.
        upstream.collect(
            IndexStatusCollector(
                collector,
                manager,
            ),
        )
    }
}
