/*
 * Tests ResultsParser on SARIF text built from the JSON helpers below, and on folder trees of
 * modules holding lint reports. The helpers nest as sarif(sarifRun(rule, result)). A rule defaults
 * to the "Accessibility" tag, and a result spans from its line to line + 2.
 * parseAndSimplifyLintResults is expected to keep only the findings of rules tagged exactly
 * "Accessibility" in the first run. findLintSarifFiles is expected to list debug and release SARIF
 * reports, with app and main ahead of other modules.
 */
package co.brarovel.accessibility.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A lint SARIF report of [runs]. */
fun sarif(vararg runs: String) = """{"runs": [${runs.joinToString()}]}"""

/** One SARIF run of [rules] and [results], each given as JSON. */
fun sarifRun(rules: String, results: String) = """{"tool": {"driver": {"rules": [$rules]}}, "results": [$results]}"""

/**
 * Tags are pasted in raw, so callers pass them already quoted; rule("X") gets the description "X
 * described".
 */
fun rule(id: String, tags: String = "\"Accessibility\"") =
    """{"id": "$id", "shortDescription": {"text": "$id described"}, "properties": {"tags": [$tags]},
        "defaultConfiguration": {"level": "warning"}}"""

fun result(ruleId: String, line: Int = 12) =
    """{"ruleId": "$ruleId", "message": {"text": "$ruleId here"}, "locations": [{"physicalLocation": {
        "artifactLocation": {"uri": "src/main/res/layout/main.xml"},
        "contextRegion": {"startLine": $line, "endLine": ${line + 2}, "snippet": {"text": "<ImageView/>"}}}}]}"""

/** A report with one accessibility finding, ContentDescription at line 12, and one other finding. */
val mixedReport = sarif(sarifRun(rule("ContentDescription") + "," + rule("UnusedResources", "\"Performance\""),
    result("ContentDescription") + "," + result("UnusedResources")))

class ResultsParserTest {
    private val parser = ResultsParser()

    @Test
    fun `keeps the findings of accessibility rules with their location`() {
        assertEquals(
            listOf(SimplifiedResult("ContentDescription", "ContentDescription described", "ContentDescription here",
                "src/main/res/layout/main.xml", 12, 14, "<ImageView/>")),
            parser.parseAndSimplifyLintResults(mixedReport))
    }

    @Test
    fun `matches the tag exactly and reads the first run only`() {
        // A rule with no properties block at all; its finding must be dropped rather than fail the
        // parse.
        val untagged = """{"id": "Bare", "shortDescription": {"text": "bare"}, "defaultConfiguration": {"level": "error"}}"""
        val report = sarif(
            sarifRun(rule("Lower", "\"accessibility\"") + "," + untagged + "," + rule("Kept"),
                result("Lower") + "," + result("Bare") + "," + result("Kept", 3)),
            sarifRun(rule("Later"), result("Later")))

        // Lower is dropped by the tag's case, Bare by having no tags and Later by sitting in the
        // second run, which leaves Kept.
        assertEquals(listOf("Kept"), parser.parseAndSimplifyLintResults(report).map { it.ruleId })
    }

    @Test
    fun `prefers markdown and keeps a finding without a location`() {
        val report = sarif(sarifRun(rule("TouchTargetSize"),
            """{"ruleId": "TouchTargetSize", "message": {"text": "plain", "markdown": "**bold**"}, "locations": []}"""))

        assertEquals(listOf(SimplifiedResult("TouchTargetSize", "TouchTargetSize described", "**bold**", "", 0, 0, "")),
            parser.parseAndSimplifyLintResults(report))
    }

    @Test
    fun `gives an empty list for a report without findings and fails on a malformed or incomplete one`() {
        // An empty runs list and a run whose driver has neither rules nor results both count as no
        // findings.
        for (report in listOf("""{"runs": []}""", """{"runs": [{"tool": {"driver": {}}}]}""")) {
            assertEquals(emptyList<SimplifiedResult>(), parser.parseAndSimplifyLintResults(report), report)
        }
        // Text that is not JSON, a run without a tool, and a result with no message or locations
        // must each throw.
        for (report in listOf("not json {", """{"runs": [{"results": []}]}""",
            sarif(sarifRun(rule("Kept"), """{"ruleId": "Kept"}""")))) {
            assertThrows<Exception>(report) { parser.parseAndSimplifyLintResults(report) }
        }
    }

    @Test
    fun `finds the lint reports of a project's modules`(@TempDir root: File) {
        val report = module(root, "app", "lint-results-debug.sarif")

        assertEquals(listOf(report), parser.findLintSarifFiles(root.path))
    }

    @Test
    fun `orders preferred modules first and matches only debug and release reports`(@TempDir root: File) {
        // zeta's staging report and main's .xml report must not match, while main's upper-case
        // name must.
        val zeta = module(root, "zeta", "lint-results-release.sarif", "lint-results-staging.sarif")
        val main = module(root, "main", "LINT-RESULTS-DEBUG.SARIF", "lint-results-debug.xml")
        val app = module(root, "app", "lint-results-debug.sarif")
        val beta = module(root, "beta", "lint-results-debug.sarif")
        // docs gets a report but no build script, and its report is expected to be skipped.
        File(root, "docs/build/reports").mkdirs()
        File(root, "docs/build/reports/lint-results-debug.sarif").writeText("{}")

        // The expected order puts app and main first, then beta and zeta; a missing root gives an
        // empty list.
        assertEquals(listOf(app, main, beta, zeta), parser.findLintSarifFiles(root.path))
        assertEquals(emptyList<String>(), parser.findLintSarifFiles(File(root, "missing").path))
    }

    /** A module folder with a build script and [reports] in build/reports; returns the first report's path. */
    private fun module(root: File, name: String, vararg reports: String): String {
        val reportsDir = File(root, "$name/build/reports").apply { mkdirs() }
        File(root, "$name/build.gradle.kts").writeText("")
        reports.forEach { File(reportsDir, it).writeText("{}") }
        // The first report's absolute path is what findLintSarifFiles is expected to list for the
        // module.
        return File(reportsDir, reports[0]).absolutePath
    }
}
