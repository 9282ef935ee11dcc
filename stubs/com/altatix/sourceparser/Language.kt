// Stand-in for the maker's source parser: the languages it knows, told apart by file extension.
package com.altatix.sourceparser

/** A source language, with the [extensions] of its files. */
enum class Language(val id: String, private vararg val extensions: String) {
    KOTLIN("kotlin", "kt", "kts"),
    JAVA("java", "java"),
    PYTHON("python", "py"),
    JAVASCRIPT("javascript", "js", "jsx", "mjs"),
    TYPESCRIPT("typescript", "ts", "tsx"),
    GO("go", "go"),
    RUST("rust", "rs"),
    C("c", "c", "h"),
    CPP("cpp", "cpp", "cc", "hpp");

    companion object {
        /** The language of [path] by its extension; [content] is not read. Null when none matches. */
        fun detect(path: String, content: () -> String): Language? {
            val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { extension in it.extensions }
        }
    }
}
