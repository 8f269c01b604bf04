/*
 * Holds the list of rules reported by a tool.
 */
package co.brarovel.accessibility.gradle

data class Driver(val rules: List<Rule>)
