/*
 * Tests the workspace actions against a sample checkout in a per-test temporary folder. The lazy
 * `sample`, `index` and `manager` share that folder, and the manager keeps each folder's index
 * under `dir/indexes/<folder name>/index.db`. Each test drives an action directly. The `status`
 * helper turns an expected `ApiException` into its HTTP-style status, so failures can be checked
 * by number.
 */
package com.altatix.workspace

import app.git.ApiException
import app.git.RepositoryRegistry
import app.git.SampleCheckout
import com.altatix.client.response.IndexStatusResponse
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The workspace's actions, with the sample checkout open. */
class WorkspaceActionsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy because JUnit injects `dir` after the instance is built; reading it from a plain
     * initializer would throw `UninitializedPropertyAccessException`.
     */
    private val sample by lazy { SampleCheckout(dir) }
    private val index by lazy { sample.open() }
    private val manager by lazy {
        // Maps a folder to its index file by its last name only, so the folder `other` gets
        // `dir/indexes/other/index.db`.
        DefaultWorkspaceManager(RepositoryRegistry()) { dir.resolve("indexes").resolve(it.fileName.toString()).resolve("index.db") }
    }

    /**
     * `assertThrows` fails the test when no `ApiException` comes out, and `runBlocking` lets a
     * suspending action run inside its non-suspending block.
     */
    private fun status(action: suspend () -> Unit) =
        assertThrows(ApiException::class.java) { runBlocking { action() } }.status

    @Test
    fun `opens an index, and stamps its folder on statuses that name none`() = runBlocking {
        // Runs first so the manager has a current index whose folder the status flow can stamp.
        OpenWorkspaceAction(manager, index).runOpenWorkspace()
        assertSame(index, manager.currentIndex)
        // The status without a folder is expected to get the sample root, and the one naming
        // `/elsewhere` passes through unchanged, in the same order.
        val upstream = flowOf(IndexStatusResponse(null, "indexing"), IndexStatusResponse("/elsewhere", "done"))
        assertEquals(
            listOf(IndexStatusResponse(sample.root.toString(), "indexing"), IndexStatusResponse("/elsewhere", "done")),
            IndexStatusFlow(upstream, manager).toList(),
        )
    }

    @Test
    fun `deletes a folder that is not open, and its index folder only when asked`() = runBlocking {
        // Opening the index makes the sample root the open folder, and deleting it is then refused
        // with 409 even when the index folder is to go too.
        manager.openIndex(index)
        assertEquals(409, status { DeleteFolderAction(sample.root.toString(), manager, true).runDeleteFolder() })

        val other = dir.resolve("other")
        Git.init().setDirectory(other.toFile()).call().close()
        // The index folder is made by hand where the normalizer points, with an empty `index.db`,
        // so there is something on disk for the delete to remove.
        val indexFolder = manager.normalizer(other).parent.createDirectories()
        indexFolder.resolve("index.db").writeText("")
        // Scanning registers `other`, so the delete below has a registry entry to drop.
        manager.registry!!.scan(other)
        // With `false` the registry forgets the folder, but its index folder is kept.
        DeleteFolderAction(other.toString(), manager, false).runDeleteFolder()
        assertNull(manager.registry!!.scopeFor(other))
        assertTrue(indexFolder.exists())
        DeleteFolderAction(other.toString(), manager, true).runDeleteFolder()
        assertFalse(indexFolder.exists())
        // Deleting removes only the index folder; the repository's own `.git` stays.
        assertTrue(other.resolve(".git").exists())
    }

    @Test
    fun `resolves a folder to its real path`() = runBlocking {
        val link = Files.createSymbolicLink(dir.resolve("link"), sample.root)
        assertEquals(sample.root.toRealPath(), ResolveFolderAction(link).runResolveFolder())
        assertEquals(404, status { ResolveFolderAction(dir.resolve("missing")).runResolveFolder() })
        // `CART` names a file of the checkout, and a file is refused with 400 where a missing path
        // gives 404.
        assertEquals(400, status { ResolveFolderAction(sample.root.resolve(SampleCheckout.CART)).runResolveFolder() })
    }

    @Test
    fun `records watch marks, joins deferred indexes, and reports failures as results`() = runBlocking {
        // The mark is expected to land as two text rows in `records`, with its id stored as the
        // string "5".
        assertTrue(RecordWatchEvent(index, WatchMark(5, "d1")).runRecordEvent(this).isSuccess)
        assertEquals(
            listOf("watch_device" to "d1", "watch_event_id" to "5"),
            index.database.query("SELECT key, value FROM records ORDER BY key") { it.getString(1) to it.getString(2) },
        )
        // Dropping the table makes the next write fail, and the action is expected to report this
        // as a failed `Result` rather than throw.
        index.database.update("DROP TABLE records")
        assertTrue(RecordWatchEvent(index, WatchMark(6, "d1")).runRecordEvent(this).isFailure)

        // With no deferred index there is nothing to join, and the result is null.
        assertNull(JoinDeferredAction(null).runJoinDeferred())
        val failed = CompletableDeferred<app.git.CodeIndex>().apply { completeExceptionally(IllegalStateException("no index")) }
        // A deferred that failed must not make the join throw; the test would stop here if it did.
        JoinDeferredAction(failed).runJoinDeferred()
        assertTrue(failed.isCompleted)
    }
}
