/*
 * Finds where code outside a file or directory uses the symbols declared inside it, and resolves
 * references to a single type or member. findFileUsages gathers three kinds of usage site into one
 * keyed map: constructions matched by name and language family, incoming call edges of the flow
 * graph, and type links. It then groups the sites by file, puts non-test files first and caps how
 * many are reported. findReferences picks a declaration by position or by name search and collects
 * (file, line) pairs, either from name sightings and type links or, for a member with an owner,
 * from a text search limited to related files. findSubtypes lists override declarations found in
 * the files the symbol index reports as subclasses.
 */
package app.git

import com.altatix.client.response.FileUsageGroup
import com.altatix.client.response.FileUsageSite
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowNode
import com.altatix.sourceparser.declaration.MemberOverrides
import com.altatix.sourceparser.usage.MemberPlace
import com.altatix.workspace.IndexedSubtype

import java.nio.file.Files

internal class FileUsageFinder(private val index: CodeIndex) {

    fun findFileUsages(path: String, recursive: Boolean): FileUsagesResponse {
        // Trimming slashes makes "/src/app/" and "src/app" the same scope for inScope; an empty
        // scope with recursive true matches every file.
        val scope = path.trim('/')
        val scopeNodes = index.nodesById.values.filter { inScope(recursive, scope, it.file) }
        // A site's key is built from its caller, line and name, or from its file, line and type
        // name for type links; putIfAbsent keeps the first site stored under a key, so a
        // construction match wins over a call edge with the same key.
        val sites = LinkedHashMap<String, UsageSite>()
        val symbolIndex = index.symbolIndex
        val declarations = symbolIndex.findSymbols(scope, recursive)

        // Keying by name plus normalized language means a construction site matches only
        // declarations of its own language family.
        val declarationsByKey = declarations.groupBy { it.name to SymbolIndex.normalizeLanguage(it.language) }
        symbolIndex.findConstructions(declarationsByKey.keys.map { it.first }).forEach { site ->
            val rows = declarationsByKey[site.name to site.family] ?: return@forEach
            for (row in rows) {
                // Every in-scope declaration sharing the name gets its own site targeting its id,
                // with the fixed confidence "name" since the match rests on the name alone.
                addCallSite(sites, recursive, scope, site.callerId, site.line, row.id, "${row.name}()", "name")
            }
        }

        for (node in scopeNodes) {
            for (edge in index.incomingEdges[node.id].orEmpty()) {
                // Only "call" edges produce sites here, and addCallSite then drops callers inside
                // the scope.
                if (edge.kind != "call") continue
                // removePrefix drops the leading dot for nodes with an empty owner, e.g. owner ""
                // and label "run" gives "run".
                addCallSite(sites, recursive, scope, edge.from, edge.line, node.id, "${node.owner}.${node.label}".removePrefix("."), edge.confidence)
            }
        }

        val typeLinks = symbolIndex.findTypeLinks(scope, recursive)
        // Links coming from files inside the scope are self-references and are excluded.
        val fromScope = typeLinks.filter { !inScope(recursive, scope, it.from) }
        // Positions already held by call sites, so a type link on the same file and line is not
        // reported a second time.
        val seenPositions = sites.values.map { it.path to it.line }.toSet()
        // Files that already use the scope some other way: those with a call site, plus those with
        // a non-import type link.
        val importedFiles = seenPositions.map { it.first }.toSet() +
            fromScope.filter { it.kind != "import" }.map { it.from }
        // The per-file node index is built only on first access, which happens only if some link
        // survives the two checks below.
        val nodesByFile by lazy { buildFileIndex() }

        for (link in fromScope) {
            if (link.from to link.line in seenPositions) continue
            // An import only counts when the file has no other usage of the scope
            if (link.kind == "import" && link.from in importedFiles) continue
            // The enclosing node is the one whose range contains the link line and starts latest,
            // i.e. the innermost; with none, nodeId is empty and the owner later falls back to the
            // file name.
            val enclosing = nodesByFile[link.from].orEmpty()
                .filter { link.line in it.startLine..it.endLine }
                .maxByOrNull { it.startLine }
            sites.putIfAbsent(
                "${link.from}:${link.line}:type:${link.name}",
                UsageSite(
                    path = link.from,
                    nodeId = enclosing?.id.orEmpty(),
                    line = link.line,
                    target = link.toId.orEmpty(),
                    name = link.name,
                    confidence = link.confidence,
                    kind = link.kind
                )
            )
        }

        // Files are ordered non-test first (false sorts before true), then by descending site
        // count, then by path.
        val perFile = sites.values.groupBy { it.path }
            .entries.sortedWith(
                compareBy<Map.Entry<String, List<UsageSite>>>({ TestPaths.isTestPath(it.key) }, { -it.value.size }, { it.key })
            )
        // Total number of sites that may still be reported across all files
        var remaining = MAX_SITES
        // Once the budget reaches zero, later files are left out entirely rather than listed with
        // no sites.
        val body = perFile.mapNotNull { (file, fileSites) ->
            if (remaining <= 0) return@mapNotNull null
            // An unreadable file still keeps its sites, just with empty text.
            val lines = runCatching { Files.readAllLines(index.root.resolve(file)) }.getOrNull().orEmpty()
            // Sites are sorted by line then name and cut to the remaining budget, e.g. with 500
            // allowed and 480 used by earlier files, a file with 30 sites keeps its first 20.
            val kept = fileSites.sortedWith(compareBy({ it.line }, { it.name })).take(remaining).map { site ->
                val node = index.nodesById[site.nodeId]
                val owner = node?.let { "${it.owner}.${it.label}" }?.removePrefix(".") ?: file.substringAfterLast('/')
                // Site lines are 1-based, hence the minus one; a line outside the file gives empty
                // text.
                val text = lines.getOrNull(site.line - 1)?.trim().orEmpty()
                // A null kind marks a call or construction site; type-link sites carry their link
                // kind and are tagged with usageKind "type".
                if (site.kind == null) {
                    FileUsageSite(
                        line = site.line,
                        text = text,
                        callerNodeId = site.nodeId,
                        owner = owner,
                        target = site.target,
                        name = site.name,
                        confidence = site.confidence
                    )
                } else {
                    FileUsageSite(
                        line = site.line,
                        text = text,
                        callerNodeId = site.nodeId,
                        owner = owner,
                        target = site.target,
                        name = site.name,
                        confidence = site.confidence,
                        usageKind = "type",
                        typeKind = site.kind
                    )
                }
            }
            remaining -= kept.size
            FileUsageGroup(path = file, sites = kept, test = TestPaths.isTestPath(file))
        }

        // Test sites are counted over all sites, before the budget is applied.
        val testSites = perFile.sumOf { if (TestPaths.isTestPath(it.key)) it.value.size else 0 }
        // totalSites counts every site found, and truncatedSites counts those the budget dropped.
        return FileUsagesResponse(
            path = scope,
            recursive = recursive,
            symbolCount = scopeNodes.size + declarations.size,
            files = body,
            totalSites = sites.size,
            truncatedSites = sites.size - body.sumOf { it.sites.size },
            testSites = testSites
        )
    }

    /**
     * A place with an owner is resolved as a member of that owner, otherwise as a type name; null
     * means no declaration was found or no line remained.
     */
    fun findReferences(path: String, line: Int, place: MemberPlace): Pair<String, List<Pair<String, Int>>>? {
        val owner = place.owner
        return if (owner != null) {
            findReferencesInOwner(path, line, place.name, owner)
        } else {
            findReferencesByName(path, line, place.name)
        }
    }

    private fun findReferencesByName(path: String, line: Int, name: String): Pair<String, List<Pair<String, Int>>>? {
        // The declaration is sought first among the file's symbols whose range contains the line,
        // then by a name search; callables and "element" kinds are skipped in both.
        val declaration = index.symbolIndex.findSymbols(path, false)
            .firstOrNull { it.name == name && !it.callable && it.kind != "element" && line in it.startLine..it.endLine }
            ?: SymbolSearch(index).search(name, path).firstOrNull { !it.callable && it.kind != "element" }
            ?: return null

        val links = index.symbolIndex.findTypeLinks(declaration.path, false)
            .filter { it.toId == declaration.id || (it.toId == null && it.name == declaration.name) }
        val candidates = index.symbolIndex
            .findNameLocations(declaration.name, SymbolIndex.normalizeLanguage(declaration.language))
            .mapNotNull { (nodeId, sightingLine) -> index.nodesById[nodeId]?.file?.to(sightingLine) }
        // As in findFileUsages, an import line counts only for a file with no name sighting and no
        // non-import link.
        val referencingFiles = candidates.map { it.first }.toSet() +
            links.filter { it.kind != "import" }.map { it.from }

        val lines = LinkedHashSet<Pair<String, Int>>(candidates)
        links.forEach { if (it.kind != "import" || it.from !in referencingFiles) lines += it.from to it.line }
        // The declaration's own file is also scanned for the name, passing its start line as a
        // one-line range.
        index.readFileText(declaration.path)?.let { text ->
            for (declarationLine in LineMatcher.matchLines(
                declaration.path,
                text,
                declaration.name,
                null,
                declaration.startLine..declaration.startLine
            )) {
                lines += declaration.path to declarationLine
            }
        }
        // The declaration line itself is removed so only references remain.
        lines -= declaration.path to declaration.startLine
        return if (lines.isEmpty()) null else declaration.name to lines.toList()
    }

    private fun findReferencesInOwner(
        path: String,
        line: Int,
        name: String,
        owner: String
    ): Pair<String, List<Pair<String, Int>>>? {
        val declaration = index.symbolIndex.findSymbols(path, false)
            .firstOrNull { it.name == owner && !it.callable && it.kind != "element" && line in it.startLine..it.endLine }
            ?: SymbolSearch(index).search(owner, path).firstOrNull { !it.callable && it.kind != "element" }
            ?: return null

        // Candidate files: the declaration's file, files with type links to it, and files where
        // its name is sighted.
        val scope = linkedSetOf(declaration.path)
        index.symbolIndex.findTypeLinks(declaration.path, false)
            .filter { it.toId == declaration.id || (it.toId == null && it.name == declaration.name) }
            .forEach { scope += it.from }
        index.symbolIndex.findNameLocations(declaration.name, SymbolIndex.normalizeLanguage(declaration.language))
            .forEach { index.nodesById[it.first]?.file?.let { file -> scope += file } }

        val owningPackage = index.symbolIndex.filePackage(declaration.path)
        val matched = index.textStore.search(name, scope, MAX_MEMBER_FILES).map { it.path }.distinct()
        // A text hit counts if its file is a candidate, is in the same package as the declaration's
        // file, or references the type, the member, or a qualifier ending in the type name.
        val references = matched.filter { file ->
            file in scope ||
                (owningPackage != null && index.symbolIndex.filePackage(file) == owningPackage) ||
                index.symbolIndex.findTypeRefs(file).any { ref ->
                    ref.name == declaration.name || ref.name == name ||
                        ref.qualifier?.let { it.endsWith(".${declaration.name}") || it == declaration.name } == true
                }
        }

        val lines = LinkedHashSet<Pair<String, Int>>()
        for (file in references) {
            val text = index.readFileText(file) ?: continue
            // Only in the declaration's file is the declaration's range passed to the matcher;
            // other files pass null.
            for (matchedLine in LineMatcher.matchLines(
                file,
                text,
                name,
                declaration.name,
                if (file == declaration.path) declaration.startLine..declaration.endLine else null
            )) {
                lines += file to matchedLine
            }
        }
        // The returned name is the member name, not the owner's.
        return if (lines.isEmpty()) null else name to lines.toList()
    }

    /**
     * A usage before it becomes a response site; kind is null for call and construction sites and
     * holds the link kind for type-link sites.
     */
    class UsageSite(
        val path: String,
        val nodeId: String,
        val line: Int,
        val target: String,
        val name: String,
        val confidence: String,
        val kind: String? = null
    )

    fun findSubtypes(name: String): List<IndexedSubtype> {
        if (name.isBlank()) return emptyList()
        /**
         * The cap applies to files, not results: each file can yield several overrides.
         */
        val subtypeFiles = index.symbolIndex.findSubclassFiles(name).take(MAX_SUBTYPES)
        return subtypeFiles.flatMap { subtypeFile ->
            val text = index.readFileText(subtypeFile) ?: return@flatMap emptyList<IndexedSubtype>()
            MemberOverrides.findOverrides(subtypeFile, text, name).map { declaration ->
                IndexedSubtype(
                    path = subtypeFile,
                    line = declaration.place.line,
                    character = declaration.place.character,
                    name = declaration.name
                )
            }
        }
    }

    /**
     * Groups every flow node by file; nodes with a null file share the null key.
     */
    private fun buildFileIndex(): Map<String?, List<FlowNode>> {
        val map = LinkedHashMap<String?, MutableList<FlowNode>>()
        index.nodesById.values.forEach { map.getOrPut(it.file) { mutableListOf() }.add(it) }
        return map
    }

    private fun addCallSite(
        sites: LinkedHashMap<String, UsageSite>,
        recursive: Boolean,
        scope: String,
        callerId: String,
        line: Int,
        target: String,
        name: String,
        confidence: String
    ) {
        // Callers with no known node or file are skipped.
        val callerFile = index.nodesById[callerId]?.file ?: return
        // Callers inside the scope are internal uses and are not reported.
        if (inScope(recursive, scope, callerFile)) return
        sites.putIfAbsent("$callerId:$line:$name", UsageSite(callerFile, callerId, line, target, name, confidence))
    }

    private companion object {
        const val MAX_SITES = 500
        const val MAX_MEMBER_FILES = 200
        const val MAX_SUBTYPES = 100

        /**
         * Non-recursive scope matches only the exact path; recursive matches the path or anything
         * under "scope/", so "src/app" does not match "src/apple/X.kt".
         */
        fun inScope(recursive: Boolean, scope: String, filePath: String?): Boolean =
            if (recursive) scope.isEmpty() || filePath == scope || filePath?.startsWith("$scope/") == true
            else filePath == scope
    }
}
