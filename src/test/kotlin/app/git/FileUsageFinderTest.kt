/*
 * Runs FileUsageFinder over the sample checkout's index: usages of a file or folder grouped by
 * using file, references to a name or an owner's member, and subtypes that override a member.
 * Extra rows are inserted straight into the database to add a using file and to overflow the site
 * budget.
 */
package app.git

import app.git.SampleCheckout.Companion.CART
import app.git.SampleCheckout.Companion.ITEM
import app.git.SampleCheckout.Companion.MAIN
import app.git.SampleCheckout.Companion.TEST
import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.workspace.IndexedSubtype
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Usages, references and subtypes in the sample checkout. */
class FileUsageFinderTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy, so the checkout is written only after JUnit has set dir; the finder shares this one
     * index.
     */
    private val index by lazy { SampleCheckout(dir).open() }
    private val finder by lazy { FileUsageFinder(index) }

    @Test
    fun `finds the usages of a file from outside it, an import only where nothing else uses it`() {
        val usages = finder.findFileUsages(ITEM, false)
        assertEquals(listOf(CART, MAIN, TEST), usages.files.map { it.path })
        val (type, parameter) = usages.files[0].sites
        assertEquals(listOf(4, "Cart", "shop.Item", "type", "type"), listOf(type.line, type.owner, type.target, type.usageKind, type.typeKind))
        assertEquals("fun add(item: Item): Int {", parameter.text)
        assertEquals("Cart.add" to "parameter", parameter.owner to parameter.typeKind)
        val construction = usages.files[1].sites.single()
        assertEquals(listOf(8, "Item()", "app.main", null), listOf(construction.line, construction.name, construction.callerNodeId, construction.usageKind))
        // Cart has two sites and main and the test one each. Main's import of Item is dropped
        // because its construction already uses Item, and only the test's site counts as a test
        // site.
        assertEquals(listOf(2, 4, 0, 1), listOf(usages.symbolCount, usages.totalSites, usages.truncatedSites, usages.testSites))
    }

    @Test
    fun `finds the usages of a folder, non-test files first, within the site budget`() {
        index.database.update("INSERT INTO type_links VALUES ('src/app/Other.kt', 1, 'Cart', 'import', 'shop.Cart', 'exact')")
        val usages = finder.findFileUsages("/src/shop/", true)
        assertEquals(listOf(MAIN, "src/app/Other.kt", TEST), usages.files.map { it.path })
        assertEquals(listOf("Cart()" to 7, "Cart.add" to 8, "Item()" to 8, "Cart.total" to 9), usages.files[0].sites.map { it.name to it.line })
        assertEquals("import", usages.files[1].sites.single().typeKind)
        assertTrue(usages.files[2].test)

        for (line in 100 until 600) index.database.update("INSERT INTO constructions VALUES ('app.main', ?, 'Cart', 'jvm')", line)
        val budget = finder.findFileUsages("src/shop", true)
        assertEquals(listOf(MAIN), budget.files.map { it.path })
        // Main now has 504 sites, Other.kt 1 and the test 4, so 509 in all. Main takes the whole
        // 500-site budget, the other 9 are truncated, and the files after main drop out.
        assertEquals(listOf(509, 500, 9, 4), listOf(budget.totalSites, budget.files[0].sites.size, budget.truncatedSites, budget.testSites))
    }

    @Test
    fun `finds references by name and by member of an owner`() {
        assertEquals("Cart" to listOf(MAIN to 7, TEST to 7), finder.findReferences(CART, 3, MemberPlace("Cart", null)))
        assertEquals(
            "total" to listOf(MAIN to 9, CART to 8, CART to 11, TEST to 9),
            finder.findReferences(MAIN, 9, MemberPlace("total", "Cart")),
        )
        // An unknown name, or a known member under an unknown owner, gives null.
        assertNull(finder.findReferences(MAIN, 1, MemberPlace("Nothing", null)))
        assertNull(finder.findReferences(MAIN, 1, MemberPlace("total", "Nothing")))
    }

    @Test
    fun `finds the overriding members of subtypes`() {
        // Index 2 is the Item declaration line; the expected column is the first "price" on it, in
        // override val price.
        val line = SampleCheckout.FILES.getValue(ITEM).lines()[2]
        assertEquals(listOf(IndexedSubtype(ITEM, 3, line.indexOf("price"), "price")), finder.findSubtypes("Priced"))
        assertTrue(finder.findSubtypes(" ").isEmpty())
    }
}
