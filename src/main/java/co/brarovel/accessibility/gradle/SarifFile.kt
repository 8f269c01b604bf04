/*
 * Top-level object Gson fills from SARIF text; an empty runs list yields no results.
 */
package co.brarovel.accessibility.gradle

data class SarifFile(
    val runs: List<Run>,
)
