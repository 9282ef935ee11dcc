/*
 * Answers symbol provider callbacks by forwarding each one to the wrapped code index: symbol and
 * file lookups go to its symbol index, name and chunk searches go to its text store, and file
 * reads go to the index itself.
 */
package com.altatix.workspace

import app.git.CodeIndex
import app.SymbolProvider
import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.search.ChunkLineMatch

/**
 * Symbol provider callbacks backed by a code index.
 */
internal class IndexProviderAdapter(
    private val index: CodeIndex,
) : SymbolProvider.Callbacks {

    override fun symbolRows(names: Collection<String>) = index.symbolIndex.symbolsIn(names)

    /**
     * Any failure while reading definitions is caught: its class name and message go to standard
     * error, and the whole result becomes an empty map, never a partial one.
     */
    override fun compilerDefinitions(keys: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> =
        runCatching { index.symbolIndex.lookupDefinitions(keys) }
            .onFailure { e ->
                System.err.println(
                    "Trace: the compiler index could not be read, names go by name: " +
                        "${e::class.simpleName}: ${e.message}",
                )
            }
            .getOrElse { emptyMap() }

    override fun fileNames(names: Collection<String>) = index.symbolIndex.lookupFiles(names)

    override fun readFile(path: String) = index.readFileText(path)

    override fun searchSymbols(names: Collection<String>, paths: Collection<String>) =
        index.textStore.searchNames(names, paths)

    override fun searchChunks(
        query: String,
        paths: Collection<String>,
        limit: Int,
    ) = index.textStore.search(query, paths, limit)
}
