package app.git

import java.nio.file.Path

/** Opens the git repository of a folder. */
fun interface RepoOpener {
    /** The repository [dir] is in; null when it is in none. */
    fun open(dir: Path): GitRepo?
}
