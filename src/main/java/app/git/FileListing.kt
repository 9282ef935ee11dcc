package app.git

/**
 * The files under one directory of a list of paths: few enough to list are
 * listed, and too many to list become the folders beneath them with their
 * counts, since a folder can be listed in turn.
 */
internal class FileListing(
    /**
     * How many files were under the directory before anything was collapsed.
     */
    val count: Int,
    /**
     * The names directly under it: files, where there are few, and child
     * folders, where there are many.
     */
    val entries: List<String>,
) {
    companion object {
        /** Small enough to read as a list rather than a summary of one. */
        const val SHOWN = 120

        fun forPrefix(prefix: String, paths: List<String>): FileListing {
            val dir = if (prefix.isEmpty()) "" else "$prefix/"
            val names = paths.filter { it.startsWith(dir) }.map { it.removePrefix(dir) }
            // At or below SHOWN matches, every name is listed, nested paths included.
            if (names.size <= SHOWN) return FileListing(names.size, names)

            // The structure under here, rather than a list we cannot fit:
            // the names that are files in themselves, and the folders they
            // sit in, each with a count so it can be opened.
            val (direct, nested) = names.partition { '/' !in it }
            // A folder's count includes every file at any depth beneath it. Folders are sorted by
            // name, while direct files keep the input order. For example, "a/b/c.kt" and "a/d.kt"
            // give one line for "a/" with 2 files.
            val folders = nested
                .groupingBy { it.substringBefore('/') }
                .eachCount()
                .toSortedMap()
            val folderLines = folders.map { (folder, folderCount) ->
                "$folder/  ($folderCount files: list_files $dir$folder)"
            }
            return FileListing(names.size, direct + folderLines)
        }
    }
}
