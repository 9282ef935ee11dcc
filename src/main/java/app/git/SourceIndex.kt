/*
 * Declares the read side that a checkout index and an overlay both implement, so callers can ask
 * either one the same questions. Lookups of one thing return a nullable value, and lookups of many
 * return lists.
 */
package app.git

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.parse.ParsedBlock

/**
 * The questions a question can ask of indexed code, answered by the [CodeIndex] of a checkout or
 * by an [OverlayIndex] of unsaved files over it.
 */
internal interface SourceIndex {
    /** Lines [startLine]..[endLine] of [path], at most [maxLines]; null when it cannot be read. */
    fun readSpan(path: String, startLine: Int, endLine: Int, maxLines: Int): CodeSpanResponse?

    fun findNode(id: String): FlowNode?

    /** The edges that end at [id]. */
    fun getEdges(id: String): List<FlowEdge>

    /** The edges that start at [id]. */
    fun getOutEdges(id: String): List<FlowEdge>

    /**
     * The symbol with this id; null when there is none.
     */
    fun findSymbol(id: String): SymbolRow?

    fun getBlocks(id: String): List<ParsedBlock>

    /** The symbols declared in [path]. */
    fun listSymbols(path: String): List<SymbolRow>

    /** The symbols whose name is one of [names], ignoring case. */
    fun findSymbolsByName(names: Set<String>): List<SymbolRow>

    /** The type references of [path]. */
    fun listTypeRefs(path: String): List<TypeRefRow>

    /**
     * The package recorded for the file at path; null when none is known.
     */
    fun getPackage(path: String): String?

    fun containsFile(path: String): Boolean

    /**
     * The whole text of the file at path; null when it is not indexed or cannot be read.
     */
    fun getFileContent(path: String): String?
}
