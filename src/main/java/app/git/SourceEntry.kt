package app.git

import com.altatix.sourceparser.parse.ParsedSource

/**
 * One overlaid file: its raw content and parsed source.
 */
internal class SourceEntry(val content: String, val source: ParsedSource)
