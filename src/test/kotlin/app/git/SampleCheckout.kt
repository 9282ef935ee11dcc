/*
 * Writes the sample sources to disk and builds a matching SQLite index by hand, running the schema
 * resource and then inserting fixed rows table by table. Every line number, span and count in the
 * rows is taken from the texts in FILES, so the two must change together. Tests then either open
 * the database directly or call open for a CodeIndex over it.
 */
package app.git

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * A small checkout written into [dir], with the index database the indexer would write for it:
 * a shop with a cart, its items, a main that uses them, and a test of the cart.
 */
internal class SampleCheckout(dir: Path) {
    /**
     * Absolute, since its string form is stored in the graph row as the open folder.
     */
    val root: Path = dir.resolve("checkout").toAbsolutePath()
    val indexFile: Path = dir.resolve("index").resolve("index.db")

    init {
        for ((path, text) in FILES) root.resolve(path).also { it.parent.createDirectories() }.writeText(text)
        indexFile.parent.createDirectories()
        // use closes this connection once every row is in, and open later makes a fresh one. The
        // schema is split on every semicolon, so no statement in it may hold one inside a string
        // or trigger; blank pieces, such as the one after the last semicolon, are skipped.
        SqliteDatabase(indexFile).use { db ->
            SampleCheckout::class.java.getResource("/schema.sql")!!.readText()
                .split(';').filter { it.isNotBlank() }.forEach { db.update(it) }
            // Each list is one row bound by position, so its length and order must match the
            // table's columns exactly.
            fun rows(table: String, vararg rows: List<Any?>) = rows.forEach { row ->
                db.update("INSERT INTO $table VALUES (${placeholders(row.size)})", *row.toTypedArray())
            }
            for ((path, text) in FILES) {
                // The package is the first line minus its keyword, for example shop for Cart.kt,
                // so every text must start with its package line.
                rows("files", listOf(path, text.lines().first().removePrefix("package ")))
                rows("texts", listOf(path, text))
            }
            rows(
                "symbols",
                listOf("shop.Priced", PRICED, "Priced", null, "interface", 0, "kotlin", 3, 5, "interface Priced", "interface Priced {"),
                listOf("shop.Item", ITEM, "Item", null, "class", 0, "kotlin", 3, 3, "data class Item", "data class Item("),
                listOf("shop.Cart", CART, "Cart", null, "class", 0, "kotlin", 3, 12, "class Cart", "class Cart {"),
                listOf("shop.Cart.add", CART, "add", "Cart", "function", 1, "kotlin", 6, 9, "fun add(item: Item): Int", "fun add("),
                listOf("shop.Cart.total", CART, "total", "Cart", "function", 1, "kotlin", 11, 11, "fun total(): Int", "fun total()"),
                listOf("app.main", MAIN, "main", null, "function", 1, "kotlin", 6, 10, "fun main()", "fun main() {"),
                listOf("shop.CartTest", TEST, "CartTest", null, "class", 0, "kotlin", 5, 11, "class CartTest", "class CartTest {"),
                listOf("shop.CartTest.addsItems", TEST, "addsItems", "CartTest", "function", 1, "kotlin", 6, 10, "fun addsItems()", "fun addsItems() {"),
            )
            rows("blocks", listOf("shop.Cart.add", "body", 6, 9))
            rows(
                "type_refs",
                listOf(CART, "Item", 4, "type", null, null, "jvm"),
                listOf(MAIN, "Cart", 3, "import", "shop", null, "jvm"),
                listOf(MAIN, "Item", 4, "import", "shop", null, "jvm"),
                listOf(TEST, "Cart", 3, "import", "shop", null, "jvm"),
            )
            rows(
                "type_links",
                listOf(CART, 4, "Item", "type", "shop.Item", "exact"),
                listOf(CART, 6, "Item", "parameter", "shop.Item", "exact"),
                listOf(MAIN, 3, "Cart", "import", "shop.Cart", "exact"),
                listOf(MAIN, 4, "Item", "import", "shop.Item", "exact"),
                listOf(TEST, 3, "Cart", "import", "shop.Cart", "exact"),
            )
            rows(
                "constructions",
                listOf("app.main", 7, "Cart", "jvm"),
                listOf("app.main", 8, "Item", "jvm"),
                listOf("shop.CartTest.addsItems", 7, "Cart", "jvm"),
                listOf("shop.CartTest.addsItems", 8, "Item", "jvm"),
            )
            rows("name_locations", listOf("app.main", 7, "Cart", "jvm"), listOf("shop.CartTest.addsItems", 7, "Cart", "jvm"))
            // Item implements Priced, the row that findSubtypes("Priced") answers from.
            rows("subtypes", listOf(ITEM, "Item", "Priced"))
            rows("definitions", listOf("shop/Cart", CART, 3))
            // FILES.size here is the file count the graph summary reports.
            rows("graph", listOf(root.toString(), FILES.size, 0, 1, 1L))
            // Six nodes: Priced has a symbol but no node, and the last column is left empty.
            rows(
                "nodes",
                listOf("shop.Item", ITEM, "Item", "", "class", 3, 3, ""),
                listOf("shop.Cart", CART, "Cart", "", "class", 3, 12, ""),
                listOf("shop.Cart.add", CART, "add", "Cart", "function", 6, 9, ""),
                listOf("shop.Cart.total", CART, "total", "Cart", "function", 11, 11, ""),
                listOf("app.main", MAIN, "main", "", "function", 6, 10, ""),
                listOf("shop.CartTest.addsItems", TEST, "addsItems", "CartTest", "function", 6, 10, ""),
            )
            // Five call edges; only the test's call to total is resolved by name rather than
            // exactly.
            rows(
                "edges",
                listOf("app.main", "shop.Cart.add", "call", 8, "exact"),
                listOf("app.main", "shop.Cart.total", "call", 9, "exact"),
                listOf("shop.Cart.add", "shop.Cart.total", "call", 8, "exact"),
                listOf("shop.CartTest.addsItems", "shop.Cart.add", "call", 8, "exact"),
                listOf("shop.CartTest.addsItems", "shop.Cart.total", "call", 9, "name"),
            )
            // Only two nodes get a stored label, and the others are shown by name.
            rows("labels", listOf("app.main", "main()"), listOf("shop.Cart.add", "Cart.add(item)"))
        }
    }

    /** The index of the checkout, opened as the workspace opens one. */
    fun open(): CodeIndex {
        // Each call opens a new connection on the same file.
        val database = SqliteDatabase(indexFile)
        return CodeIndex(root, database, TextStore(database), SymbolIndex(database), GraphStore(database).graph(), null)
    }

    companion object {
        const val PRICED = "src/shop/Priced.kt"
        const val ITEM = "src/shop/Item.kt"
        const val CART = "src/shop/Cart.kt"
        const val MAIN = "src/app/Main.kt"
        const val TEST = "test/shop/CartTest.kt"

        /**
         * Each text ends in exactly one newline: trimIndent drops the raw string's blank first and
         * last lines, and one newline is added back.
         */
        val FILES = mapOf(
            PRICED to "package shop\n\ninterface Priced {\n    val price: Int\n}\n",
            ITEM to "package shop\n\ndata class Item(val name: String, override val price: Int) : Priced\n",
            CART to """
                package shop

                class Cart {
                    val items = mutableListOf<Item>()

                    fun add(item: Item): Int {
                        items.add(item)
                        return total()
                    }

                    fun total(): Int = items.sumOf { it.price }
                }
            """.trimIndent() + "\n",
            MAIN to """
                package app

                import shop.Cart
                import shop.Item

                fun main() {
                    val cart = Cart()
                    cart.add(Item("tea", 3))
                    println(cart.total())
                }
            """.trimIndent() + "\n",
            TEST to """
                package shop

                import shop.Cart

                class CartTest {
                    fun addsItems() {
                        val cart = Cart()
                        cart.add(Item("tea", 3))
                        check(cart.total() == 3)
                    }
                }
            """.trimIndent() + "\n",
        )
    }
}
