/*
 * Builds an OverlayIndex that lays one unsaved Cart.kt, its parsed source and a small flow graph
 * over the sample index, and checks which answers come from the overlay and which fall through to
 * the base. Paths the overlay owns answer only from it, so a symbol missing there is missing
 * everywhere, and for dirty ids its edges replace the base's.
 */
package app.git

import app.git.SampleCheckout.Companion.CART
import app.git.SampleCheckout.Companion.MAIN
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** An unsaved Cart.kt, in which add now calls clear and total is gone, over the sample index. */
class OverlayIndexTest {
    @TempDir
    lateinit var dir: Path

    private val overlay by lazy {
        val content = "package shop.cart\n\nclass Cart {\n    fun add(item: Item) = clear()\n    fun clear() {}\n}\n"
        fun symbol(id: String, name: String, line: Int, blocks: List<ParsedBlock> = emptyList()) =
            ParsedSymbol(id, CART, name, "Cart", "function", true, "kotlin", line, line, null, "fun $name", blocks)
        val source = ParsedSource(
            pkg = "shop.cart",
            symbols = listOf(symbol("shop.Cart.clear", "clear", 5, listOf(ParsedBlock("body", 5, 5))), symbol("shop.Cart.add", "add", 4)),
            calls = listOf("clear"),
            typeRefs = listOf(TypeRefRow(CART, "Item", 4, "type", null, null, "jvm"), TypeRefRow(CART, "List", 1, "import", "kotlin.collections", null, "jvm")),
        )
        // Gone.kt is owned by the overlay but has no source entry, so the overlay treats it as
        // absent.
        val graph = FlowGraph(
            nodes = listOf(FlowNode("shop.Cart.add", CART, "add", "Cart", "function", 4, 4), FlowNode("shop.Cart.clear", CART, "clear", "Cart", "function", 5, 5)),
            edges = listOf(FlowEdge("shop.Cart.add", "shop.Cart.clear", "call", 4, "exact")),
            dirtyIds = setOf("shop.Cart.add"),
            overlayPaths = setOf(CART, "src/shop/Gone.kt"),
        )
        OverlayIndex(SampleCheckout(dir).open(), "unsaved", graph, mapOf(CART to SourceEntry(content, source)))
    }

    @Test
    fun `files the overlay owns answer from the overlay`() {
        assertEquals(listOf("add", "clear"), overlay.listSymbols(CART).map { it.name })
        assertEquals("fun clear", overlay.findNode("shop.Cart.clear")!!.snippet)
        assertEquals(listOf("body"), overlay.getBlocks("shop.Cart.clear").map { it.kind })
        // Only the List import is listed for the file, not the Item type row.
        assertEquals(listOf("List"), overlay.listTypeRefs(CART).map { it.name })
        assertEquals("shop.cart", overlay.getPackage(CART))
        assertEquals("    fun clear() {}", overlay.readSpan(CART, 5, 5, 10)!!.content)
        assertTrue(overlay.getFileContent(CART)!!.startsWith("package shop.cart"))
        // main comes from the base and clear from the overlay; total is dropped because its file
        // belongs to the overlay.
        assertEquals(listOf("main", "clear"), overlay.findSymbolsByName(setOf("main", "clear", "total")).map { it.name })
    }

    @Test
    fun `symbols the overlay dropped from its files are gone, and other files come from the base`() {
        assertNull(overlay.findNode("shop.Cart.total"))
        assertNull(overlay.findSymbol("shop.Cart.total"))
        assertTrue(overlay.getBlocks("shop.Cart.total").isEmpty())
        assertFalse(overlay.containsFile("src/shop/Gone.kt"))

        assertEquals("main", overlay.findSymbol("app.main")!!.name)
        assertEquals(listOf("Cart", "Item"), overlay.listTypeRefs(MAIN).map { it.name })
        assertEquals("app", overlay.getPackage(MAIN))
        assertEquals("import shop.Cart", overlay.readSpan(MAIN, 3, 3, 1)!!.content)
        assertTrue(overlay.containsFile(MAIN))
    }

    @Test
    fun `the overlay's edges replace the base's for dirty ids in both directions`() {
        assertEquals(listOf("shop.Cart.clear"), overlay.getOutEdges("shop.Cart.add").map { it.to })
        assertEquals(listOf("shop.Cart.add"), overlay.getEdges("shop.Cart.clear").map { it.from })
        // total is not dirty, so its callers come from the base, minus add, whose base edge to
        // total the dirty id replaced.
        assertEquals(listOf("app.main", "shop.CartTest.addsItems"), overlay.getEdges("shop.Cart.total").map { it.from })
        // main is not dirty and keeps both of its base call edges.
        assertEquals(listOf("shop.Cart.add", "shop.Cart.total"), overlay.getOutEdges("app.main").map { it.to })
    }
}
