/*
 * Exercises GraphQueryService over the sample's stored graph: summary counts, per-file function
 * counts cached per graph, function search, node lookup, neighbourhoods and call subgraphs.
 */
package app.git

import app.git.SampleCheckout.Companion.CART
import app.git.SampleCheckout.Companion.MAIN
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Graph queries over the sample checkout's stored graph. */
class GraphQueryServiceTest {
    @TempDir
    lateinit var dir: Path

    private val database by lazy { SqliteDatabase(SampleCheckout(dir).indexFile) }
    private val service by lazy { GraphQueryService(GraphStore(database)) }

    @Test
    fun `summarizes the graph and counts functions per file, once per graph`() {
        val summary = service.summarize()
        // Six node rows and five edge rows; the file count is the FILES.size stored in the graph
        // row.
        assertEquals(listOf(6, 5, 5, 1), listOf(summary.nodes, summary.edges, summary.files, summary.unresolvedCalls))
        val counts = service.countFunctionsByFile()
        assertEquals(mapOf(CART to 2, MAIN to 1, SampleCheckout.TEST to 1), counts.counts)
        // The same object comes back while the graph is unchanged, and changing generated_at below
        // yields a new one.
        assertSame(counts, service.countFunctionsByFile())

        database.update("UPDATE graph SET generated_at = 2")
        assertNotSame(counts, service.countFunctionsByFile())
    }

    @Test
    fun `searches functions by file, folder and text, with a limit, a total and the stored labels`() = runBlocking {
        // Labels come from the labels table where a node has one, as Cart.add(item), and otherwise
        // are the bare name.
        assertEquals(listOf("Cart", "Cart.add(item)", "total"), service.searchFunctions(CART, "", "", 10).nodes.map { it.label })
        assertEquals(listOf("Cart.add(item)", "total"), service.searchFunctions(null, "src/shop", "", 10).nodes.map { it.label })
        assertEquals(listOf("main()"), service.searchFunctions(null, "", "app/main", 10).nodes.map { it.label })
        // Case is ignored and each word may match a different part, here the name addsItems and
        // the file CartTest.
        assertEquals(listOf("addsItems"), service.searchFunctions(null, "", "itemS carttest", 10).nodes.map { it.label })
        val limited = service.searchFunctions(null, "", "", 0)
        // A limit of 0 still returns one node, while total counts all four function nodes.
        assertEquals(1 to 4, limited.nodes.size to limited.total)
    }

    @Test
    fun `finds nodes, what is around a node, and the subgraph of its calls`() = runBlocking {
        // Results follow the order of the ids asked for, and unknown ids are skipped.
        assertEquals(listOf("main()", "Item"), service.findNodes(listOf("app.main", "nothing", "shop.Item")).map { it.label })

        val around = service.findAround("shop.Cart.add")!!
        assertEquals("Cart.add(item)", around.node.label)
        assertEquals(listOf("shop.Cart.total"), around.outgoing.map { it.to })
        // Related nodes take in both callers of add and the total it calls.
        assertEquals(setOf("main()", "addsItems", "total"), around.related.map { it.label }.toSet())
        assertNull(service.findAround("nothing"))

        val subgraph = service.buildSubgraph("app.main", 10)!!
        assertEquals(listOf("main()", "Cart.add(item)", "total"), subgraph.nodes.map { it.label })
        assertEquals(3, subgraph.edges.size)
        assertEquals(listOf("app.main"), service.buildSubgraph("app.main", 0)!!.nodes.map { it.id })
        // From total the walk also follows calls backwards, reaching add, main and addsItems.
        assertEquals(setOf("shop.Cart.total", "shop.Cart.add", "app.main", "shop.CartTest.addsItems"), service.buildSubgraph("shop.Cart.total", 10)!!.nodes.map { it.id }.toSet())
        assertNull(service.buildSubgraph("nothing", 10))
    }
}
