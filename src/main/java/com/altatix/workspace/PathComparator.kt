package com.altatix.workspace

import com.altatix.client.response.IndexedFileResponse

/**
 * Order two indexed files by their path.
 */
private class PathComparator : Comparator<IndexedFileResponse> {
    /**
     * Compares paths by their natural order; compareValues puts a null first.
     */
    override fun compare(a: IndexedFileResponse, b: IndexedFileResponse): Int =
        compareValues(a.path, b.path)
}
