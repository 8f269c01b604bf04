/*
 * Holds message text, with an optional markdown form that defaults to null.
 */
package co.brarovel.accessibility.gradle

data class Message(val text: String, val markdown: String? = null)
