-- The tables the indexer writes for one checkout and this module reads. Paths are relative to the
-- checkout root with '/' between their parts, and lines are 1-based.

-- Each indexed file, with its package.
CREATE TABLE IF NOT EXISTS files (path TEXT PRIMARY KEY, package TEXT);

-- The symbols declared in the files.
CREATE TABLE IF NOT EXISTS symbols (
    id TEXT PRIMARY KEY, path TEXT NOT NULL, name TEXT NOT NULL, owner TEXT, kind TEXT NOT NULL,
    callable INTEGER NOT NULL, language TEXT NOT NULL, start_line INTEGER NOT NULL,
    end_line INTEGER NOT NULL, signature TEXT, snippet TEXT
);

-- The blocks of each symbol's body.
CREATE TABLE IF NOT EXISTS blocks (symbol_id TEXT NOT NULL, kind TEXT NOT NULL, start_line INTEGER NOT NULL, end_line INTEGER NOT NULL);

-- Each use of a type name in a file, of kind 'import' for an import.
CREATE TABLE IF NOT EXISTS type_refs (
    path TEXT NOT NULL, name TEXT NOT NULL, line INTEGER NOT NULL, kind TEXT NOT NULL,
    qualifier TEXT, alias TEXT, family TEXT NOT NULL
);

-- Type uses resolved to the symbol they name, with to_id null where it could not be resolved.
CREATE TABLE IF NOT EXISTS type_links (
    from_path TEXT NOT NULL, line INTEGER NOT NULL, name TEXT NOT NULL, kind TEXT NOT NULL,
    to_id TEXT, confidence TEXT NOT NULL
);

-- Constructor calls, by the node that makes them and the language family of the name.
CREATE TABLE IF NOT EXISTS constructions (caller_id TEXT NOT NULL, line INTEGER NOT NULL, name TEXT NOT NULL, family TEXT NOT NULL);

-- Where a name is seen inside a graph node.
CREATE TABLE IF NOT EXISTS name_locations (node_id TEXT NOT NULL, line INTEGER NOT NULL, name TEXT NOT NULL, family TEXT NOT NULL);

-- The files that declare a subtype of a type name.
CREATE TABLE IF NOT EXISTS subtypes (path TEXT NOT NULL, name TEXT NOT NULL, supertype TEXT NOT NULL);

-- Definitions a compiler run found, under a key of name parts joined by '/'.
CREATE TABLE IF NOT EXISTS definitions (key TEXT NOT NULL, path TEXT NOT NULL, line INTEGER NOT NULL);

-- Values the workspace keeps beside the index, such as the last watch mark.
CREATE TABLE IF NOT EXISTS records (key TEXT PRIMARY KEY, value TEXT);

-- The stored code graph: its root folder and counts (one row), its nodes, edges and display labels.
CREATE TABLE IF NOT EXISTS graph (
    root TEXT NOT NULL, files INTEGER NOT NULL, skipped_files INTEGER NOT NULL,
    unresolved_calls INTEGER NOT NULL, generated_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nodes (
    id TEXT PRIMARY KEY, file TEXT NOT NULL, label TEXT NOT NULL, owner TEXT NOT NULL, kind TEXT NOT NULL,
    start_line INTEGER NOT NULL, end_line INTEGER NOT NULL, snippet TEXT NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS edges (from_id TEXT NOT NULL, to_id TEXT NOT NULL, kind TEXT NOT NULL, line INTEGER NOT NULL, confidence TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS labels (id TEXT PRIMARY KEY, label TEXT NOT NULL);

-- The text of each indexed file, for searching.
CREATE TABLE IF NOT EXISTS texts (path TEXT PRIMARY KEY, content TEXT NOT NULL);
