/*
 * Drives GitRefWatcher against a real repository made with JGit. Ref moves are collected from its
 * flow into a queue while commits and branch creation and deletion happen, and nothing arrives
 * once the watchers stop. A second test checks how findGitDirs locates the git directories of a
 * plain checkout, of a linked worktree and of a folder outside any repository.
 */
package app.git

import com.altatix.workspace.watch.RefMoved
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Ref moves in a repository, heard through the local watcher. */
class GitRefWatcherTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `reports commits, new and deleted branches until stopped`() {
        val git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()
        val first = git.commit().setMessage("first").setAllowEmpty(true).call().name
        val watcher = GitRefWatcher({ GitRepo.open(it) }, { FallbackWatchSource() })
        val moves = LinkedBlockingQueue<RefMoved>()
        val scope = CoroutineScope(Dispatchers.Default)
        // UNDISPATCHED starts the collector on this thread before launch returns, so it is already
        // listening when start is called.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { watcher.refMovedFlow.collect { moves.put(it) } }
        fun expect(vararg wanted: RefMoved) {
            val heard = mutableSetOf<RefMoved>()
            // Polls until every wanted move is heard or one poll waits 10 seconds; comparing sets
            // afterwards also fails on any extra move.
            while (!heard.containsAll(wanted.toList())) heard += moves.poll(10, TimeUnit.SECONDS) ?: break
            assertEquals(wanted.toSet(), heard)
        }
        try {
            // Started from a subfolder, the watcher still finds the repository's git directory
            // above it.
            watcher.start(dir.resolve("src").createDirectories())
            val second = git.commit().setMessage("second").setAllowEmpty(true).call().name
            expect(RefMoved("refs/heads/main", first, second), RefMoved("HEAD", first, second))

            git.branchCreate().setName("topic/a").call()
            // A created ref has a null old id, and the deleted one below has a null new id.
            expect(RefMoved("refs/heads/topic/a", null, second))
            git.branchDelete().setBranchNames("topic/a").setForce(true).call()
            expect(RefMoved("refs/heads/topic/a", second, null))

            watcher.stopWatchers()
            git.commit().setMessage("third").setAllowEmpty(true).call()
            assertNull(moves.poll(1, TimeUnit.SECONDS))
        } finally {
            watcher.close()
            scope.cancel()
            git.close()
        }
    }

    @Test
    fun `finds the git directories of a checkout, of a linked worktree, and of none`() {
        val main = dir.resolve("main")
        Git.init().setDirectory(main.toFile()).call().close()
        val gitDir = main.resolve(".git").toRealPath()
        assertEquals(listOf(gitDir), GitRefWatcher.findGitDirs(main.resolve("src").createDirectories()))

        val worktreeGitDir = gitDir.resolve("worktrees/wt").createDirectories()
        worktreeGitDir.resolve("commondir").writeText("../..\n")
        val worktree = dir.resolve("wt").createDirectories()
        worktree.resolve(".git").writeText("gitdir: ../main/.git/worktrees/wt\n")
        // The worktree's .git file points at its own git directory, whose commondir leads back to
        // the main one; the main directory comes first in the result.
        assertEquals(listOf(gitDir, worktreeGitDir.toRealPath()), GitRefWatcher.findGitDirs(worktree))

        assertNull(GitRefWatcher.findGitDirs(Files.createDirectory(dir.resolve("plain"))))
    }
}
