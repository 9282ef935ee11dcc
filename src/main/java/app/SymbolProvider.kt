package app

import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.search.ChunkLineMatch

/** The symbol provider of the larger program, which answers from what a workspace hands it. */
object SymbolProvider {
    /** What the symbol provider asks of an open code index. */
    interface Callbacks {
        /** The symbols whose name is one of [names], ignoring case. */
        fun symbolRows(names: Collection<String>): List<SymbolRow>

        /** Each key, a name in parts, to the definitions a compiler run found for it. */
        fun compilerDefinitions(keys: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>>

        /** Each of [names] to the indexed files with that file name. */
        fun fileNames(names: Collection<String>): Map<String, List<String>>

        /** The text of an indexed file; null when it cannot be read. */
        fun readFile(path: String): String?

        /** Each of [names] to those of [paths] that mention it. */
        fun searchSymbols(names: Collection<String>, paths: Collection<String>): Map<String, List<String>>

        /** The lines that contain [query], those of [paths] first, at most [limit]. */
        fun searchChunks(query: String, paths: Collection<String>, limit: Int): List<ChunkLineMatch>
    }
}
