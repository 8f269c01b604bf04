package co.brarovel.accessibility.gradle

/**
 * Data class to represent a simplified result entry of a lint report.
 */
data class SimplifiedResult(
  val ruleId: String,
  val shortDescription: String,
  val message: String,
  val uri: String,
  val startLine: Int,
  val endLine: Int,
  val snippet: String
)
