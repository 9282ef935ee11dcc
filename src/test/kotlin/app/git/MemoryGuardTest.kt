/*
 * Checks MemoryGuard's pressure rule at its two edges, 1000 commits and 512 MiB committed.
 */
package app.git

import java.lang.management.MemoryUsage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** When the memory guard collects garbage. */
class MemoryGuardTest {
    @Test
    fun `collects only past 1000 commits with at least 512 MiB committed`() {
        // Only the committed size varies; a max of -1 means undefined to MemoryUsage.
        fun heap(mib: Long) = MemoryUsage(0, 0, mib * 1_048_576L, -1)
        assertEquals(
            listOf(false, true, false),
            listOf(999 to 1024L, 1000 to 512L, 1000 to 511L).map { (commits, mib) -> MemoryGuard.isHeapPressured(commits, heap(mib)) },
        )
        // With zero commits, below 1000, nothing is collected and null comes back.
        assertNull(MemoryGuard.gcIfHeapHigh(0))
    }
}
