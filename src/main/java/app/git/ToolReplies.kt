package app.git

import com.altatix.ai.agent.ToolResult

/** The replies an [AgentTool] gives the agent. */
object ToolReplies {
    /** A tool's [output], the [summary] shown to the user, and what the agent should do next. */
    fun result(output: String, summary: String, nextStep: String): ToolResult =
        ToolResult("${output.trimEnd()}\n\nNext step: $nextStep", summary)

    /** The error for input the tool cannot use: the [problem], and how to [fix] the call. */
    fun invalidInput(problem: String, fix: String): IllegalArgumentException =
        IllegalArgumentException("$problem Next step: $fix")
}
