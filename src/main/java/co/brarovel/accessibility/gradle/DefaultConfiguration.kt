/*
 * Holds a rule's default level as a plain string.
 */
package co.brarovel.accessibility.gradle

data class DefaultConfiguration(val level: String)
