/*
 * Checks GitRepositoryLister over the sample checkout, whose root it finds in the graph row, with
 * three repositories made by JGit on distinct initial branches.
 */
package app.git

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The git repositories of the open sample checkout: itself, one below it, and one too deep to scan. */
class GitRepositoryListerTest {
    @TempDir
    lateinit var dir: Path

    private val registry = RepositoryRegistry()
    private val checkout by lazy {
        SampleCheckout(dir).also { sample ->
            mapOf("" to "main", "libs/util" to "dev", "a/b/c/deep" to "trunk").forEach { (path, branch) ->
                Git.init().setDirectory(sample.root.resolve(path).toFile()).setInitialBranch(branch).call().close()
            }
        }
    }
    private val database by lazy { SqliteDatabase(checkout.indexFile) }
    private val lister by lazy { GitRepositoryLister(GraphStore(database), registry) }

    @Test
    fun `lists the repositories of the open folder`() = runBlocking {
        val listed = lister.listRepositories()
        // The display path starts with the checkout folder's name, and the repository at
        // a/b/c/deep is not listed until asked for.
        assertEquals(
            listOf(Triple("", "checkout", "main"), Triple("libs/util", "checkout/libs/util", "dev")),
            listed.repositories.map { Triple(it.path, it.displayPath, it.head) },
        )
        // The scope id is the one the registry holds for the checkout root.
        assertEquals(registry.scopeFor(checkout.root)!!.id, listed.scopeId)
    }

    @Test
    fun `adds a repository by its relative path, and refuses one that is none`() = runBlocking {
        lister.listRepositories()
        val listed = lister.listRepositoriesWith("a/b/c/deep")
        // Once added, the deep repository sits in path order, with its head read from its own
        // branch.
        assertEquals(listOf("", "a/b/c/deep", "libs/util"), listed.repositories.map { it.path })
        assertEquals("trunk", listed.repositories[1].head)
        // libs only holds libs/util and is not a repository itself, so it is refused with 404.
        val error = assertThrows(ApiException::class.java) { runBlocking { lister.listRepositoriesWith("libs") } }
        assertEquals(404, error.status)
    }

    @Test
    fun `answers 404 when no folder is open`() {
        // With the graph row gone there is no open folder to list.
        database.update("DELETE FROM graph")
        val error = assertThrows(ApiException::class.java) { runBlocking { lister.listRepositories() } }
        assertEquals(404 to "No folder open", error.status to error.message)
    }
}
