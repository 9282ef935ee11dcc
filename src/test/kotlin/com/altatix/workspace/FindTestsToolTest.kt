/*
 * Runs FindTestsTool on JSON input over the sample checkout, checking its summaries, its listing
 * of tests named after a file or mentioning a name, and the input it rejects.
 */
package com.altatix.workspace

import app.git.FindTestsTool
import app.git.SampleCheckout
import com.altatix.client.Json
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The find_tests tool over the sample checkout, with one more test that mentions the cart. */
class FindTestsToolTest {
    @TempDir
    lateinit var dir: Path

    private val tool by lazy {
        val root = SampleCheckout(dir).root
        root.resolve("test/app").createDirectories().resolve("MainTest.kt").writeText("package app\n\nval cart = shop.Cart()\n")
        FindTestsTool(TestFinder(root))
    }

    /**
     * Parses the text into a JSON tree and blocks until the tool's result is ready.
     */
    private fun run(input: String) = runBlocking { tool.execute(Json.mapper.readTree(input)) }

    @Test
    fun `finds the tests named after a changed file and those that mention it`() {
        val result = run("""{"path": "src/shop/Cart.kt"}""")
        assertEquals("2 test files for Cart", result.summary)
        // The hint after the listing is cut off, so only the two sections are compared.
        assertEquals(
            "Test files named after Cart:\n- test/shop/CartTest.kt\nTest files that mention Cart:\n- test/app/MainTest.kt\n    3: val cart = shop.Cart()\n",
            result.output.substringBefore("\nNext step:"),
        )
    }

    @Test
    fun `finds the lines of tests that mention a name, or says there are none`() {
        assertEquals("- test/shop/CartTest.kt\n    9: check(cart.total() == 3)", run("""{"name": " total "}""").output.lines().subList(1, 3).joinToString("\n"))
        // Given both, the summary and message speak of the name, and nothing in the two test files
        // mentions Priced.
        val none = run("""{"name": "Priced", "path": "src/shop/Cart.kt"}""")
        assertEquals("No tests for Priced", none.summary)
        assertEquals("No test file is named after Priced or mentions it (2 test files searched).", none.output.lines().first())
    }

    @Test
    fun `refuses no input and names under three characters`() {
        assertEquals("Give a path or a name.", assertThrows(IllegalArgumentException::class.java) { run("""{"name": null}""") }.message!!.substringBefore(" Next"))
        for (input in listOf("""{"name": "ab"}""", """{"path": "src/.gitignore"}""")) {
            assertThrows(IllegalArgumentException::class.java) { run(input) }
        }
    }
}
