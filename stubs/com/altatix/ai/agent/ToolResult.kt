// Stand-in for the maker's agent library: what a tool gives back to the agent.
package com.altatix.ai.agent

/** A tool's [output] for the agent, and a one-line [summary] to show the user. */
data class ToolResult(val output: String, val summary: String)
