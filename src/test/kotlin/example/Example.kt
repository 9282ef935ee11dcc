/*
 * Builds the sample checkout in a new temporary folder and opens its index. It then prints the
 * graph counts, a span of the cart file, the usages of the item file grouped by file, and what
 * `find_tests` reports for `src/shop/Cart.kt`. Every query goes through the one open index, which
 * is closed last.
 */
package example

import app.git.FileUsageFinder
import app.git.FindTestsTool
import app.git.GraphQueryService
import app.git.SampleCheckout
import com.altatix.client.Json
import com.altatix.workspace.TestFinder
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

/** Opens the sample checkout with its index in a temporary folder and asks the module about it. */
fun main() = runBlocking {
    val sample = SampleCheckout(Files.createTempDirectory("workspace-index-example"))
    val index = sample.open()
    println("Checkout: ${sample.root}\n")

    println("Graph summary: ${GraphQueryService(index.graphStore).summarize()}\n")

    // `!!` throws if no span is found.
    val span = index.readSpan(SampleCheckout.CART, 6, 9, 20)!!
    println("${span.path} lines ${span.startLine}-${span.endLine} (${span.language}):\n${span.content}\n")

    val usages = FileUsageFinder(index).findFileUsages(SampleCheckout.ITEM, false)
    println("Usages of ${usages.path} (${usages.totalSites} sites):")
    for (group in usages.files) {
        for (site in group.sites) println("  ${group.path}:${site.line}  ${site.owner} -> ${site.name}  ${site.text}")
    }

    val tests = FindTestsTool(TestFinder(sample.root)).execute(Json.mapper.readTree("""{"path": "src/shop/Cart.kt"}"""))
    println("\nfind_tests: ${tests.summary}\n${tests.output}")
    // Nothing here deletes the temporary folder.
    index.close()
}
