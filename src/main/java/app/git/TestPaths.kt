/*
 * Decides from the path alone whether a file is test code: a folder segment from a fixed set, or a
 * file name that fits one pattern.
 */
package app.git

/** Tells test code from the rest by its path. */
object TestPaths {
    /**
     * Checked against folder names only, exactly and with case, so src/tests/a.kt counts but
     * src/Test/a.kt does not.
     */
    private val TEST_FOLDERS = setOf("test", "tests", "spec", "__tests__")

    /** FooTest.kt, FooTests.java, FooSpec.scala, test_foo.py, foo_test.go, foo.test.ts, foo.spec.js. */
    private val TEST_FILE = Regex("""^(test_.+|.+_test\.\w+|.+[.\-]test\.\w+|.+[.\-]spec\.\w+|.+(Test|Tests|Spec)\.\w+)$""")

    /** True for a file in a test folder, or with a test file name. */
    fun isTestPath(path: String): Boolean {
        val segments = path.split('/')
        return segments.dropLast(1).any { it in TEST_FOLDERS } || TEST_FILE.matches(segments.last())
    }
}
