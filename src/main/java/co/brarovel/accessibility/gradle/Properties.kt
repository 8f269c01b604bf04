/*
 * Holds optional tags, which default to null when none are given.
 */
package co.brarovel.accessibility.gradle

data class Properties(val tags: List<String>? = null)
