/*
 * Pairs the tool, whose driver supplies the rules, with the findings matched against them.
 */
package co.brarovel.accessibility.gradle

data class Run(
    val tool: Tool,
    val results: List<Result>,
)
