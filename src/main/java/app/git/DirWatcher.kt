package app.git

import com.altatix.workspace.watch.Heard
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Path

/** Watches one folder tree at a time and tells a listener what it hears. */
interface DirWatcher : AutoCloseable {
    /**
     * Watches [path] in place of any earlier watch; [mark], where given, is where an earlier watch
     * of it stopped.
     */
    fun watch(path: Path, mark: WatchMark?, filter: PathFilter, listener: (Heard) -> Unit)

    /** Stops the watch, if there is one. */
    fun unwatch()
}
