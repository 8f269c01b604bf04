package co.brarovel.accessibility.gradle

/**
 * A rule's one-line description, kept as plain text.
 */
data class ShortDescription(val text: String)
