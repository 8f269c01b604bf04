/*
 * Carries a rule's short description text, looked up by rule id for each finding.
 */
package co.brarovel.accessibility.gradle

data class RuleInfo(
    val shortDescription: String,
)
