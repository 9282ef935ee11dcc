/*
 * Calls IndexProviderAdapter's six lookup callbacks against the sample index, plus the case where
 * the definitions table is missing.
 */
package com.altatix.workspace

import app.git.SampleCheckout
import app.git.SampleCheckout.Companion.CART
import app.git.SampleCheckout.Companion.MAIN
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.search.ChunkLineMatch
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The symbol provider's callbacks over the sample index. */
class IndexProviderAdapterTest {
    @TempDir
    lateinit var dir: Path

    private val index by lazy { SampleCheckout(dir).open() }
    private val callbacks by lazy { IndexProviderAdapter(index) }

    @Test
    fun `answers the six callbacks from the index`() {
        // The lookup ignores case: CART finds shop.Cart.
        assertEquals(listOf("shop.Cart"), callbacks.symbolRows(listOf("CART")).map { it.id })
        assertEquals(mapOf(listOf("shop", "Cart") to listOf(CompilerDefinition(CART, 3))), callbacks.compilerDefinitions(listOf(listOf("shop", "Cart"))))
        // Names with no file are left out of the map.
        assertEquals(mapOf("Cart.kt" to listOf(CART)), callbacks.fileNames(listOf("Cart.kt", "Gone.kt")))
        // The file text comes back without its trailing newline.
        assertEquals(SampleCheckout.FILES.getValue(MAIN).trimEnd(), callbacks.readFile(MAIN))
        assertEquals(mapOf("total" to listOf(MAIN, CART), "Item" to listOf(MAIN, CART)), callbacks.searchSymbols(listOf("total", "Item"), listOf(MAIN, CART)))
        // Main.kt's match comes before Cart.kt's, and the limit of 2 stops there.
        assertEquals(
            listOf(ChunkLineMatch(MAIN, 9, "    println(cart.total())"), ChunkLineMatch(CART, 8, "        return total()")),
            callbacks.searchChunks("total()", listOf(MAIN), 2),
        )
    }

    @Test
    fun `gives no compiler definitions when they cannot be read`() {
        // A missing table yields an empty map instead of an error.
        index.database.update("DROP TABLE definitions")
        assertEquals(emptyMap<List<String>, List<CompilerDefinition>>(), callbacks.compilerDefinitions(listOf(listOf("shop", "Cart"))))
    }
}
