/*
 * Builds a new sample checkout in a temporary folder for each test and opens a CodeIndex on it, so
 * every test has its own database. The tests cover how spans are read and limited, lookups by id,
 * name and file, and that close makes later queries throw.
 */
package app.git

import app.git.SampleCheckout.Companion.CART
import app.git.SampleCheckout.Companion.MAIN
import app.git.SampleCheckout.Companion.TEST
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The code index over the sample checkout's database. */
class CodeIndexTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy so that dir has been injected before the checkout is built.
     */
    private val index by lazy { SampleCheckout(dir).open() }

    @Test
    fun `reads a span of an indexed file`() {
        val span = index.readSpan(CART, 6, 9, 100)!!
        assertEquals("kotlin", span.language)
        assertEquals(6 to 9, span.startLine to span.endLine)
        assertEquals("    fun add(item: Item): Int {", span.content.lines().first())
        assertFalse(span.truncated)
        assertEquals(index.getFileContent(CART), index.readFileText(CART))
        assertEquals("package shop", index.getFileContent(CART)!!.lines().first())
    }

    @Test
    fun `clamps spans, caps them at 400 lines, and reads nothing it should not`() {
        val clamped = index.readSpan(CART, -5, 99, 3)!!
        assertEquals(1 to 3, clamped.startLine to clamped.endLine)
        assertTrue(clamped.truncated)
        // A range that starts past the end, 50..60, comes back as the last line alone, 12..12.
        assertEquals(12 to 12, index.readSpan(CART, 50, 60, 10)!!.let { it.startLine to it.endLine })

        index.root.resolve("notes.txt").writeText((1..1000).joinToString("\n") { "line $it" })
        // The index reads the file only once its path is in files; a file on disk alone returns
        // null, as unindexed.kt shows below.
        index.database.update("INSERT INTO files (path) VALUES (?)", "notes.txt")
        val long = index.readSpan("notes.txt", 10, 900, 1000)!!
        assertEquals(10 to 409, long.startLine to long.endLine)
        assertTrue(long.truncated)
        // A .txt path is reported with the language text.
        assertEquals("text", long.language)

        index.root.resolve("unindexed.kt").writeText("class Unindexed\n")
        assertNull(index.readSpan("unindexed.kt", 1, 1, 1))
        assertNull(index.getFileContent("unindexed.kt"))
        index.root.parent.resolve("outside.kt").writeText("class Outside\n")
        // A path that is indexed but leads outside the root still reads as null.
        index.database.update("INSERT INTO files (path) VALUES (?)", "../outside.kt")
        assertNull(index.readSpan("../outside.kt", 1, 1, 1))
    }

    @Test
    fun `answers nodes, edges and symbols by id, by name and by file`() {
        assertEquals("add", index.findNode("shop.Cart.add")!!.label)
        // getEdges gives incoming edges: add is called by main and by the test.
        assertEquals(setOf("app.main", "shop.CartTest.addsItems"), index.getEdges("shop.Cart.add").map { it.from }.toSet())
        assertEquals(listOf("shop.Cart.add", "shop.Cart.total"), index.getOutEdges("app.main").map { it.to })
        assertTrue(index.getEdges("app.main").isEmpty())

        assertEquals(CART, index.findSymbol("shop.Cart.total")!!.path)
        assertEquals(listOf("shop.Cart"), index.findSymbolsByName("Cart").map { it.id })
        assertEquals(listOf("shop.Cart", "shop.Item"), index.findSymbolsByName(setOf("cart", "ITEM")).map { it.id }.sorted())
        assertEquals(listOf("Cart", "add", "total"), index.listSymbols(CART).map { it.name })
        assertEquals(listOf("body"), index.getBlocks("shop.Cart.add").map { it.kind })
        assertEquals(listOf("Cart", "Item"), index.listTypeRefs(MAIN).map { it.name })
        assertEquals(listOf(MAIN, TEST), index.findTypeRefs("Cart").map { it.path })
        assertEquals("app", index.getPackage(MAIN))
        assertTrue(index.containsFile(MAIN))
        assertFalse(index.containsFile("src/app/Other.kt"))
    }

    @Test
    fun `close closes the database`() {
        index.close()
        // Any exception passes, since the error type of the closed database is not pinned down.
        assertThrows(Exception::class.java) { index.containsFile(MAIN) }
    }
}
