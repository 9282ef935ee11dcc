package app.git

import java.nio.file.Path

/** The paths of a watch: those under [root]. */
class PathFilter(val root: Path)
