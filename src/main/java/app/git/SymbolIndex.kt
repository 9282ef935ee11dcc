/*
 * Reads the indexer's SQLite tables through a few private query helpers: symbols and typeRefs wrap
 * a where fragment in a fixed SELECT and bind values separately, and each row is mapped into a
 * model object by column position. Scoped queries get that fragment from inScope and their
 * arguments from scopeArgs, which must always match the number of ? it writes. record is the only
 * method that writes, and the queries order their rows so results come back in a stable order.
 */
package app.git

import com.altatix.codeindexer.compiler.CompilerDefinition
import com.altatix.codeindexer.model.SymbolRow
import com.altatix.codeindexer.model.TypeRefRow
import com.altatix.sourceparser.parse.ParsedBlock
import com.altatix.sqlite.SqliteDatabase
import java.sql.ResultSet

/**
 * The symbols, type references and other facts that the indexer stored in the [database] (see
 * `schema.sql`). A scope is a file, or with recursive a folder, "" meaning every file.
 */
class SymbolIndex(private val database: SqliteDatabase) {
    /** A constructor call of [name] made by the node [callerId] on [line]. */
    data class Construction(val callerId: String, val line: Int, val name: String, val family: String)

    /** A use of the type [name] in [from] on [line], resolved to [toId] where that was possible. */
    data class TypeLink(
        val from: String,
        val line: Int,
        val name: String,
        val kind: String,
        val toId: String?,
        val confidence: String,
    )

    /**
     * The row mapper does nothing, because one returned row is enough to show that the file is
     * indexed.
     */
    fun hasFile(path: String): Boolean = database.query("SELECT 1 FROM files WHERE path = ?", path) { }.isNotEmpty()

    fun findSymbol(id: String): SymbolRow? = symbols("id = ?", id).firstOrNull()

    /** The symbol [id] with the blocks of its body; null when there is no such symbol. */
    fun parsedFile(id: String): Pair<SymbolRow, List<ParsedBlock>>? {
        // When the symbol is missing, this returns before the blocks table is queried.
        val symbol = findSymbol(id) ?: return null
        return symbol to database.query(
            "SELECT kind, start_line, end_line FROM blocks WHERE symbol_id = ? ORDER BY start_line",
            id,
        ) { ParsedBlock(it.getString(1), it.getInt(2), it.getInt(3)) }
    }

    /**
     * Compares names with SQL =, while symbolsIn lowercases both sides.
     */
    fun symbolsNamed(name: String): List<SymbolRow> = symbols("name = ?", name)

    /** The symbols whose name is one of [names], ignoring case. */
    fun symbolsIn(names: Collection<String>): List<SymbolRow> =
        names.map { it.lowercase() }.distinct().let { symbols("lower(name) IN (${placeholders(it.size)})", *it.toTypedArray()) }

    /**
     * Type references whose name equals name, in path and line order.
     */
    fun typeRefsNamed(name: String): List<TypeRefRow> = typeRefs("name = ?", name)

    /** The type references of the file [path]. */
    fun findTypeRefs(path: String): List<TypeRefRow> = typeRefs("path = ?", path)

    /** The package of the file [path]. */
    fun filePackage(path: String): String? =
        database.query("SELECT package FROM files WHERE path = ?", path) { it.getString(1) }.firstOrNull()

    /** The symbols declared in [scope]. */
    fun findSymbols(scope: String, recursive: Boolean): List<SymbolRow> =
        symbols(inScope("path", recursive), *scopeArgs(scope, recursive))

    /**
     * One placeholder is generated per name, so each name is bound as a value rather than pasted
     * into the SQL.
     */
    fun findConstructions(names: List<String>): List<Construction> =
        database.query(
            "SELECT caller_id, line, name, family FROM constructions WHERE name IN (${placeholders(names.size)})",
            *names.toTypedArray(),
        ) { Construction(it.getString(1), it.getInt(2), it.getString(3), it.getString(4)) }

    /** Type uses whose target is declared in [scope], or is unresolved and has a name declared there. */
    fun findTypeLinks(scope: String, recursive: Boolean): List<TypeLink> {
        // This text is used in two subqueries, so its ? marks appear twice, and scopeArgs is
        // passed twice below in the same order. Scope src with recursive gives four arguments:
        // src, src, src, src.
        val declared = "FROM symbols WHERE ${inScope("path", recursive)}"
        return database.query(
            "SELECT from_path, line, name, kind, to_id, confidence FROM type_links " +
                "WHERE to_id IN (SELECT id $declared) OR (to_id IS NULL AND name IN (SELECT name $declared)) " +
                "ORDER BY from_path, line",
            *scopeArgs(scope, recursive),
            *scopeArgs(scope, recursive),
        ) { TypeLink(it.getString(1), it.getInt(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6)) }
    }

    /** Node id to line, for each place the [name] is seen in code of the language [family]. */
    fun findNameLocations(name: String, family: String): List<Pair<String, Int>> =
        database.query(
            "SELECT node_id, line FROM name_locations WHERE name = ? AND family = ? ORDER BY node_id, line",
            name,
            family,
        ) { it.getString(1) to it.getInt(2) }

    /** The files that declare a subtype of [name]. */
    fun findSubclassFiles(name: String): List<String> =
        database.query("SELECT DISTINCT path FROM subtypes WHERE supertype = ? ORDER BY path", name) { it.getString(1) }

    /** Each key, a name in parts, to the definitions stored under it. */
    fun lookupDefinitions(keys: Collection<List<String>>): Map<List<String>, List<CompilerDefinition>> =
        keys.associateWith { key ->
            database.query("SELECT path, line FROM definitions WHERE key = ? ORDER BY path, line", key.joinToString("/")) {
                // A key such as [shop, Cart] is looked up as shop/Cart; each key runs its own
                // query, and a key with no rows maps to an empty list.
                CompilerDefinition(it.getString(1), it.getInt(2))
            }
        }

    /** Each of [names] that some indexed file has as its file name, to the paths of those files. */
    fun lookupFiles(names: Collection<String>): Map<String, List<String>> =
        database.query("SELECT path FROM files ORDER BY path") { it.getString(1) }
            .groupBy { it.substringAfterLast('/') }
            .filterKeys { it in names }

    /** Stores each of [values] under its key, replacing what was there. */
    fun record(values: Map<String, String>) {
        // Entries are written one update at a time, in the map's iteration order.
        for ((key, value) in values) database.update("INSERT OR REPLACE INTO records (key, value) VALUES (?, ?)", key, value)
    }

    /**
     * Rows are ordered by path and then start line, so within a file the symbols come in
     * declaration order.
     */
    private fun symbols(where: String, vararg args: Any?): List<SymbolRow> =
        database.query(
            "SELECT id, path, name, owner, kind, callable, language, start_line, end_line, signature, snippet " +
                "FROM symbols WHERE $where ORDER BY path, start_line",
            *args,
        ) { it.toSymbolRow() }

    /**
     * Built like symbols: where is SQL text, and args are bound to its ? marks.
     */
    private fun typeRefs(where: String, vararg args: Any?): List<TypeRefRow> =
        database.query(
            "SELECT path, name, line, kind, qualifier, alias, family FROM type_refs WHERE $where ORDER BY path, line",
            *args,
        ) { TypeRefRow(it.getString(1), it.getString(2), it.getInt(3), it.getString(4), it.getString(5), it.getString(6), it.getString(7)) }

    /**
     * Columns are read by position, so they must stay in step with the SELECT list in symbols.
     * callable is stored as an integer, and any non-zero value reads as true.
     */
    private fun ResultSet.toSymbolRow() = SymbolRow(
        id = getString(1),
        path = getString(2),
        name = getString(3),
        owner = getString(4),
        kind = getString(5),
        callable = getInt(6) != 0,
        language = getString(7),
        startLine = getInt(8),
        endLine = getInt(9),
        signature = getString(10),
        snippet = getString(11),
    )

    /**
     * Input is lowercased before it is mapped, so Java becomes jvm, CPP becomes c, and an unlisted
     * Go comes back as go.
     */
    companion object {
        /** Languages of one family share their names: kotlin and java, javascript and typescript, c and cpp. */
        fun normalizeLanguage(language: String): String = when (val id = language.lowercase()) {
            "kotlin", "java" -> "jvm"
            "javascript", "typescript" -> "js"
            "c", "cpp" -> "c"
            else -> id
        }

        /** A [column] holding a path in the scope; with recursive, a path equal to it or under it. */
        private fun inScope(column: String, recursive: Boolean): String =
            if (recursive) "(? = '' OR instr($column || '/', ? || '/') = 1)" else "$column = ?"

        // Returns one value per ? that inScope writes: two in the recursive form, one otherwise.
        // In the recursive form an empty scope matches every path; otherwise the test asks that
        // the path plus / begin with the scope plus /, so src matches src and src/a.kt but not
        // srcx/a.kt.
        private fun scopeArgs(scope: String, recursive: Boolean): Array<String> =
            if (recursive) arrayOf(scope, scope) else arrayOf(scope)
    }
}

/** The `?, ?, ?` of an SQL `IN` list of [count] values. */
internal fun placeholders(count: Int): String = List(count) { "?" }.joinToString(", ")
