/*
 * Checks IndexClaim's round trip through a folder, its liveness test against process id and start
 * time, and release by token.
 */
package com.altatix.workspace

import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Claims on an index folder. */
class IndexClaimTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a written claim reads back and is live for this process`() {
        val claim = IndexClaim.create("1.2", "token")
        claim.write(dir)
        assertEquals(claim, IndexClaim.read(dir))
        assertTrue(claim.live())
    }

    @Test
    fun `a claim of a dead process, of another start, or with no start time is not live`() {
        // The pid of a finished process, so the claim points at a process that is no longer
        // running.
        val dead = ProcessBuilder("true").start().apply { waitFor() }.pid()
        val claim = IndexClaim.create(null, "token")
        assertFalse(claim.copy(pid = dead).live())
        // The same pid but a start time off by one is also not live.
        assertFalse(claim.copy(started = claim.started!! + 1).live())
        assertFalse(claim.copy(started = null).live())
    }

    @Test
    fun `release removes only a claim with the same token, and a claim without a pid reads as none`() {
        IndexClaim.create(null, "mine").write(dir)
        // A different token leaves the claim in place.
        IndexClaim.release(dir, "theirs")
        assertEquals("mine", IndexClaim.read(dir)!!.token)
        IndexClaim.release(dir, "mine")
        assertNull(IndexClaim.read(dir))

        // A file with a token but no pid line reads as no claim.
        dir.resolve(IndexClaim.FILE).writeText("token=mine\n")
        assertNull(IndexClaim.read(dir))
    }
}
