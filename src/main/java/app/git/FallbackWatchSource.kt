/*
 * Runs one recursive watch at a time. watch closes any earlier WatchService, registers every
 * folder under the root with a new service, and starts a daemon thread that loops on take. That
 * thread and its key-to-folder map belong to that one service, so closing it in unwatch makes take
 * throw and the thread end. Folders created while listening are registered from the listener
 * thread, and the files already in them are reported as created.
 */
package app.git

import com.altatix.workspace.watch.Heard
import com.altatix.workspace.watch.WatchMark
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService

/**
 * A local [DirWatcher]: watches a folder and every folder below it with the platform's
 * [WatchService], on a daemon thread, and reports each change, or everything when it lost count.
 * It keeps no marks, so it cannot replay what happened before a watch.
 */
class FallbackWatchSource : DirWatcher {
    /**
     * The service of the current watch, or null when there is none; it is read and written only
     * inside the synchronized watch and unwatch.
     */
    private var service: WatchService? = null

    @Synchronized
    override fun watch(path: Path, mark: WatchMark?, filter: PathFilter, listener: (Heard) -> Unit) {
        // Closing the earlier service first ends its listener thread, so at most one such thread
        // per instance is still taking events.
        unwatch()
        val watching = path.fileSystem.newWatchService()
        service = watching
        // Each key maps back to its folder so an event's relative name can be resolved. The map is
        // filled here before the thread starts, and after that only by that thread.
        val dirs = HashMap<WatchKey, Path>()
        register(watching, path, dirs, null)
        Thread({ listen(watching, dirs, listener) }, "fallback-watch").apply { isDaemon = true }.start()
    }

    /** Watches [dir] and the folders below it; files already there are reported to [listener], if any. */
    private fun register(watching: WatchService, dir: Path, dirs: MutableMap<WatchKey, Path>, listener: ((Heard) -> Unit)?) {
        Files.walk(dir).use { paths ->
            paths.forEach {
                if (Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS)) {
                    // register returns the key that take later hands back for events in this
                    // folder.
                    dirs[it.register(watching, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = it
                } else {
                    // The first register passes a null listener, so files present when the watch
                    // starts are not reported; only the contents of folders created later are.
                    listener?.invoke(Heard.Change(it, "created", false))
                }
            }
        }
    }

    private fun listen(watching: WatchService, dirs: MutableMap<WatchKey, Path>, listener: (Heard) -> Unit) {
        while (true) {
            val key = try {
                watching.take()
            } catch (e: ClosedWatchServiceException) {
                return
            }
            val dir = dirs[key]
            for (event in key.pollEvents()) {
                // An overflow means single events were dropped, and an unknown key gives no folder
                // to resolve against, so the listener is told to treat everything as changed.
                if (event.kind() == OVERFLOW || dir == null) {
                    listener(Heard.Everything("Too many changes came at once to tell them apart."))
                    continue
                }
                // The context is a name relative to the watched folder, so a.kt heard under /src
                // becomes /src/a.kt.
                val path = dir.resolve(event.context() as Path)
                val directory = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                listener(Heard.Change(path, KINDS.getValue(event.kind()), directory))
                // A new folder is watched too; what was made in it before that is reported as created.
                if (directory && event.kind() == ENTRY_CREATE) runCatching { register(watching, path, dirs, listener) }
            }
            // reset re-arms the key; false means the folder is gone or the watch was cancelled, so
            // its entry is dropped.
            if (!key.reset()) dirs.remove(key)
        }
    }

    @Synchronized
    override fun unwatch() {
        service?.close()
        service = null
    }

    override fun close() = unwatch()

    private companion object {
        val KINDS: Map<WatchEvent.Kind<*>, String> = mapOf(ENTRY_CREATE to "created", ENTRY_DELETE to "deleted", ENTRY_MODIFY to "modified")
    }
}
