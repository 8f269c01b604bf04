/*
 * Describes one SARIF rule; properties may be absent, so the Accessibility tag check tolerates
 * null.
 */
package co.brarovel.accessibility.gradle

data class Rule(
    val id: String,
    val shortDescription: ShortDescription,
    val properties: Properties? = null,
    val defaultConfiguration: DefaultConfiguration,
)
