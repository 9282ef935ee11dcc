package app.git

import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage

/** Forces a garbage collection once the processed count and the committed heap pass fixed thresholds. */
object MemoryGuard {
    /** Run [System.gc] only once [processedCommits] has reached 1000 and committed heap is at least
     *  512 MiB. Returns the pause in ms, or null if no GC was triggered. */
    fun gcIfHeapHigh(processedCommits: Int): Long? {
        val heap = ManagementFactory.getMemoryMXBean().heapMemoryUsage
        if (!isHeapPressured(processedCommits, heap)) return null
        val start = System.nanoTime()
        System.gc()
        // Nanoseconds are truncated to whole milliseconds, for example 2_500_000 ns gives 2.
        return (System.nanoTime() - start) / 1_000_000
    }

    fun isHeapPressured(
        processedCommits: Int,
        heap: MemoryUsage,
    ): Boolean = processedCommits >= 1_000 && heap.committed >= 512 * 1_048_576L
}
