package app.git

import com.altatix.workspace.watch.Heard
import com.altatix.workspace.watch.RefMoved
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Emits [RefMoved] whenever a ref tip in the project's git repository moves.
 * Watches the repo's git directories for changes; on a change, re-resolves the
 * affected refs and emits only the ones whose SHA actually changed.
 */
class GitRefWatcher(
    private val repoOpener: RepoOpener,
    private val dirWatcherFactory: () -> DirWatcher,
) : AutoCloseable {

    private val watchers = ArrayList<DirWatcher>()
    /**
     * With no replay and DROP_OLDEST, tryEmit never suspends or fails; moves made while nobody
     * collects are lost, and a slow collector loses the oldest ones once 256 are queued.
     */
    private val _refMoved = MutableSharedFlow<RefMoved>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val refMovedFlow: SharedFlow<RefMoved> = _refMoved.asSharedFlow()

    // The project being watched; null while idle. Guarded by this.
    private var project: Path? = null

    private val refShas = HashMap<String, String?>()

    fun start(projectPath: Path) {
        // A restart drops the previous project's watchers first; if no repository is found, the
        // watcher stays stopped and idle.
        stopWatchers()
        val gitDirs = findGitDirs(projectPath) ?: return
        synchronized(this) {
            project = projectPath
            refShas.clear()
            // Takes a baseline of current SHAs so that later events report only actual moves.
            refShas.putAll(resolveRefs(listRefNames()))
            // One watcher per resolved git directory.
            for (gitDirPath in gitDirs) {
                val watcher = dirWatcherFactory()
                watchers += watcher
                watcher.watch(gitDirPath, null, PathFilter(gitDirPath)) { heard -> onEvent(gitDirPath, heard) }
            }
        }
    }

    fun stopWatchers() {
        val toStop: List<DirWatcher>
        synchronized(this) {
            project = null
            toStop = watchers.toList()
            watchers.clear()
        }
        // Watchers are stopped outside the lock, so a callback waiting on this in emitChanges does
        // not hold up close().
        for (w in toStop) runCatching { w.close() }
    }

    override fun close() {
        stopWatchers()
    }

    private fun onEvent(gitDir: Path, heard: Heard) {
        when (heard) {
            is Heard.UpTo -> {}
            is Heard.Everything -> emitChanges(changedRef = null)
            is Heard.Change -> {
                val rel = refNameFor(gitDir, heard.path) ?: return
                // `<name>.lock` is git's atomic-write temp file; ignore it.
                if (rel.endsWith(".lock")) return
                when {
                    rel in headRefFiles -> emitChanges(changedRef = null)
                    rel.startsWith("refs/") -> emitChanges(changedRef = rel)
                }
            }
        }
    }

    /**
     * For a single named ref, re-reads just that ref (and `HEAD`, which moves
     * along with the branch it points to); for [changedRef] == null (a
     * rewritten `packed-refs`, or a move with no direct path signal) falls back
     * to re-listing every ref.
     */
    @Synchronized
    private fun emitChanges(changedRef: String?) {
        // Ignores events that arrive after stopWatchers() has cleared the project.
        if (project == null) return

        // Re-list refs only for the full-rescan case; a Heard.Change already
        // names a single ref.
        val refs: Set<String> = if (changedRef == null) {
            // Adding the known names means a deleted ref resolves to null and is reported as
            // moving to null.
            listRefNames() + refShas.keys
        } else {
            setOf(changedRef, "HEAD")
        }
        val fresh = resolveRefs(refs)
        for ((name, sha) in fresh) {
            val prev = refShas[name]
            // A ref seen for the first time reports prev as null.
            if (prev != sha) {
                refShas[name] = sha
                _refMoved.tryEmit(RefMoved(name, prev, sha))
            }
        }
    }

    private fun listRefNames(): Set<String> {
        val project = project ?: return emptySet()
        repoOpener.open(project)?.use { repo ->
            val out = LinkedHashSet<String>()
            out.add("HEAD")
            // Local branches live under refs/heads/; their remote tracking
            // counterpart lives under refs/remotes/origin/.
            val localRefs = ArrayList<String>()
            for (branch in repo.branchNames()) {
                val ref = "refs/heads/$branch"
                if (repo.revisionOf(ref) == null) continue
                localRefs += ref
            }
            out += localRefs
            // Branch names without a local ref are taken as remote-tracking ones.
            for (branch in repo.branchNames()) {
                if (repo.revisionOf("refs/heads/$branch") == null) {
                    out += "refs/remotes/$branch"
                }
            }
            for (local in localRefs) {
                // These remote names may not exist; they resolve to null and stay silent until
                // they appear.
                out += "refs/remotes/origin/${local.removePrefix("refs/heads/")}"
            }
            return out
        }
        return emptySet()
    }

    private fun resolveRefs(refs: Set<String>): Map<String, String?> {
        val project = project ?: return emptyMap()
        repoOpener.open(project)?.use { repo ->
            val out = LinkedHashMap<String, String?>()
            for (ref in refs) {
                out[ref] = repo.revisionOf(ref)?.sha
            }
            return out
        }
        return emptyMap()
    }

    companion object {
        /** Paths (relative to `.git/`) that count as a whole-HEAD change. */
        private val headRefFiles =
            setOf("HEAD", "packed-refs", "FETCH_HEAD", "ORIG_HEAD")

        /**
         * The git directories to watch for [root]'s project: the common dir
         * and the repo's own `.git` directory (following a `gitdir:` pointer
         * file), deduped by real path. Null when [root] is not inside any
         * repo or none of them resolves.
         */
        fun findGitDirs(root: Path): List<Path>? {
            // Uses the real path so the walk up follows symlinks; if it fails, start is null and
            // the result is null.
            val start = runCatching { root.toRealPath() }.getOrNull()
            var current: Path? = start
            var mainGitDir: Path? = null
            while (current != null) {
                val candidate = current.resolve(".git")
                if (Files.exists(candidate)) {
                    mainGitDir = if (Files.isDirectory(candidate)) {
                        candidate
                    } else {
                        val pointerLine = runCatching {
                            Files.readAllLines(candidate).firstOrNull { it.startsWith("gitdir:") }
                        }.getOrNull() ?: return null
                        val pointerPath = pointerLine.removePrefix("gitdir:").trim()
                        // A relative pointer is resolved against the directory holding the .git
                        // file; an absolute one replaces it.
                        current.resolve(pointerPath).normalize()
                    }
                    break
                }
                current = current.parent
            }
            val main = mainGitDir ?: return null
            // The common dir (where shared refs/objects actually live) -- for a
            // normal repo just the `.git` directory itself, for a linked
            // worktree it's the parent repo's `.git` named by `<gitdir>/commondir`.
            val commonGitDir = main.resolve("commondir").let {
                if (!Files.isRegularFile(it)) main
                else main.resolve(Files.readString(it).trim()).normalize()
            }
            val candidates = listOf(commonGitDir, main).distinct()
            // toRealPath drops directories that don't exist, and a second distinct removes pairs
            // that turn out to be the same after symlinks.
            return candidates.mapNotNull { runCatching { it.toRealPath() }.getOrNull() }.distinct()
                .takeIf { it.isNotEmpty() }
        }

        /** The relative path (relative to [gitDirPath]) of a changed [path], or null if outside it. */
        private fun refNameFor(gitDirPath: Path, path: Path): String? {
            // gitDirPath is a real path, so the raw path is also tried in real form; for a deleted
            // file only its parent still resolves.
            val candidates = listOfNotNull(
                path,
                runCatching { path.toRealPath() }.getOrNull(),
                path.parent?.let { runCatching { it.toRealPath().resolve(path.fileName) }.getOrNull() },
            )
            val inGitDir = candidates.firstOrNull { it.startsWith(gitDirPath) } ?: return null
            // Joins with "/" whatever the platform separator is, e.g. <gitDir>/refs/heads/main
            // gives "refs/heads/main".
            return gitDirPath.relativize(inGitDir).joinToString("/")
        }
    }
}
