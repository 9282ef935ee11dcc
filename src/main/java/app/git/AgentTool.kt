/*
 * Describes one agent tool as fixed text properties plus a suspending execute that receives the
 * JSON input, which the schema describes.
 */
package app.git

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the agent can call: its name, what it does, the input it takes, and the work itself. */
abstract class AgentTool {
    abstract val name: String

    /** What the user is shown while the tool works. */
    abstract val title: String

    abstract val description: String

    /** The JSON object the tool takes as input. */
    abstract val schema: JsonObjectSchema

    /**
     * Runs the tool on its parsed input; it may suspend, so callers must be in a coroutine.
     */
    abstract suspend fun execute(input: JsonNode): ToolResult
}
