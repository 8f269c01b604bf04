/*
 * Holds one SARIF finding, kept only if its ruleId names an Accessibility-tagged rule.
 */
package co.brarovel.accessibility.gradle

data class Result(
    val ruleId: String,
    val message: Message,
    val locations: List<DetectionLocation>,
)
