/*
 * Line range of a finding, with optional end line and snippet.
 */
package co.brarovel.accessibility.gradle

data class ContextRegion(
    val startLine: Int,
    val endLine: Int? = null,
    val snippet: Snippet? = null
)
