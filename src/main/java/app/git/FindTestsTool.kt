/*
 * Answers the find_tests agent call: execute takes the name argument, or derives one from the
 * path's file name, rejects names under three characters, runs the finder on the IO dispatcher,
 * and formats its named and mentioning hits into a reply with a next step. Over-long matching
 * lines are replaced by a pointer to read them.
 */
package app.git

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * Finds the tests that exercise a changed file or a name: test files named
 * after it, and test files that mention it, with the lines that do.
 */
internal class FindTestsTool(private val finder: TestFinder) : AgentTool() {
    override val name: String = "find_tests"

    override val title: String = "Finding the tests"

    override val description: String = "Find the tests that exercise a changed file or a class/function name: test files named after it, and test files that mention the name, with the lines that mention it. Use it before saying a test is missing."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("path", "A changed file, as the diff shows it.")
        .addStringProperty("name", "A class or function name to look for in tests. Leave out to use the file's name.")
        .build()

    override suspend fun execute(input: JsonNode): ToolResult {
        // A given name wins over the path; from "src/app/Foo.test.kt" the derived name is "Foo",
        // the text after the last slash and before the first dot.
        val name = textArgument(input, "name")
            ?: textArgument(input, "path")?.substringAfterLast('/')?.substringBefore('.')
            ?: throw ToolReplies.invalidInput("Give a path or a name.", "call find_tests with the changed file's path.")
        if (name.length < 3) {
            throw ToolReplies.invalidInput(
                "\"$name\" is too short to search for.",
                "give the class or function name."
            )
        }

        // runInterruptible lets cancelling the calling coroutine interrupt the blocking search on
        // its IO thread.
        val found = runInterruptible(Dispatchers.IO) { finder.find(name) }
        // The empty reply still reports how many test files were searched, so the answer reads as
        // a checked absence.
        if (found.empty) {
            return ToolReplies.result(
                "No test file is named after $name or mentions it (${found.searched} test files searched).",
                "No tests for $name",
                nextStep = "the change's behavior may be untested; say so, and name the case a test should cover.",
            )
        }

        val output = buildString {
            if (found.named.isNotEmpty()) {
                appendLine("Test files named after $name:")
                found.named.forEach { appendLine("- $it") }
            }
            if (found.mentioning.isNotEmpty()) {
                appendLine("Test files that mention $name:")
                found.mentioning.forEach { hit ->
                    appendLine("- ${hit.file}")
                    hit.lines.forEach { line ->
                        val number = line.index + 1
                        appendLine("    $number: ${clipLine(line.value.trim(), hit.file, number)}")
                    }
                }
            }
        }
        return ToolReplies.result(
            output,
            "${found.named.size + found.mentioning.size} test files for $name",
            nextStep = "read the test that matters with read_code before judging its coverage.",
        )
    }

    private fun clipLine(line: String, file: String, lineNumber: Int): String {
        // Lines up to 4,000 characters pass unchanged; a longer one becomes its length plus the
        // file and line to read it.
        if (line.length <= 4_000) return line
        return "(one line of ${line.length} characters; read $file line $lineNumber to see it)"
    }

    /**
     * A missing field, a JSON null and a blank string each give null, so each lets execute fall
     * back to the path.
     */
    private fun textArgument(node: JsonNode, field: String): String? {
        val value = node.get(field) ?: return null
        if (value.isNull) return null
        return value.asString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    companion object
}
