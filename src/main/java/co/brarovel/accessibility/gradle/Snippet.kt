package co.brarovel.accessibility.gradle

/**
 * The source lines of a region, as the report quotes them.
 */
data class Snippet(val text: String)
