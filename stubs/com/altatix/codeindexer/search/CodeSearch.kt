// Stand-in for the maker's code indexer: its search over symbols and texts, of which this module
// calls nothing.
package com.altatix.codeindexer.search

import app.git.SymbolIndex
import app.git.TextStore

/** Search over the [symbols] and the [texts] of one index. */
class CodeSearch(val symbols: SymbolIndex, val texts: TextStore)
