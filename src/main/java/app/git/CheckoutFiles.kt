package app.git

import java.nio.file.Path

/** The files of a checkout under [root], with the indexed ones known through [files]. */
class CheckoutFiles(val files: DatabaseFiles, val root: Path)
