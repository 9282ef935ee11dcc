/*
 * Checks FileListing.forPrefix: it keeps only the paths under a folder, relative to it, and past
 * 120 files it folds them into one line per top-level folder with a count.
 */
package app.git

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Listing the files under a folder. */
class FileListingTest {
    @Test
    fun `lists the files under a prefix, nested ones included`() {
        // srcx/D.kt shares the string prefix but not the folder, so it is left out.
        val listing = FileListing.forPrefix("src", listOf("src/a/B.kt", "src/C.kt", "srcx/D.kt", "test/E.kt"))
        assertEquals(2, listing.count)
        assertEquals(listOf("a/B.kt", "C.kt"), listing.entries)
    }

    @Test
    fun `collapses more than 120 files into their folders with counts`() {
        val paths = (1..100).map { "b/F$it.kt" } + (1..20).map { "a/c/G$it.kt" } + "a/H.kt" + "Top.kt"
        assertEquals(120, FileListing.forPrefix("", paths.take(120)).entries.size)
        val listing = FileListing.forPrefix("", paths)
        assertEquals(122, listing.count)
        assertEquals(listOf("Top.kt", "a/  (21 files: list_files a)", "b/  (100 files: list_files b)"), listing.entries)
    }
}
