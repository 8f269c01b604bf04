/*
 * Runs a real module's debug upload task against the local ScanResultsService, which accepts only
 * "service-token" and records each scan it accepts. The stub listens on the port of
 * STARK_BASE_URL, so that variable must name the port the task uploads to. The stub is stopped
 * after each test. Each test writes the lint report into build/reports and then runs the task's
 * actions directly, so the same task can run again after its inputs change.
 */
package co.brarovel.accessibility.gradle

import co.brarovel.accessibility.example.androidModule
import co.brarovel.accessibility.example.finishConfiguration
import co.brarovel.accessibility.stubs.ScanResultsService
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import org.gradle.api.GradleException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SendResultsToStarkTest {
    @TempDir
    lateinit var dir: File
    private val service = ScanResultsService(URI(System.getenv("STARK_BASE_URL")).port, "service-token")

    @AfterEach
    fun stopService() = service.stop()

    /** The module's `starkAccessibilityCheckDebug`, as the plug-in registers it, with [token] set in `stark`. */
    private fun uploadTask(token: String?): SendResultsToStark {
        val project = androidModule(dir, token = token)
        finishConfiguration(project)
        return project.tasks.getByName("starkAccessibilityCheckDebug") as SendResultsToStark
    }

    /**
     * Calling the actions directly bypasses the task graph, so no lint task runs first.
     */
    private fun SendResultsToStark.execute() = actions.forEach { it.execute(this) }

    private fun report(content: String, name: String = "lint-results-debug.sarif") =
        File(dir, "build/reports/$name").apply { parentFile.mkdirs(); writeText(content) }

    private val accessibilityReport =
        sarif(sarifRun(rule("ContentDescription"), result("ContentDescription")))

    @Test
    fun `uploads the accessibility findings of the lint report`() {
        report(mixedReport)
        // The counter file's text, 42 and a newline, is expected to arrive as filesScanned 42.
        File(dir, "build/stark-file-counter.txt").writeText("42\n")

        uploadTask("service-token").execute()

        val scan = service.scans.single()
        // The name is expected to be the project name in brackets, then the report file name
        // without its extension.
        assertEquals("[${dir.name}] lint-results-debug", scan["name"].asString)
        assertEquals("lint", scan["type"].asString)
        assertEquals(42, scan["filesScanned"].asInt)
        assertEquals(JsonParser.parseString("""[{"ruleId": "ContentDescription",
            "shortDescription": "ContentDescription described", "message": "ContentDescription here",
            "uri": "src/main/res/layout/main.xml", "startLine": 12, "endLine": 14, "snippet": "<ImageView/>"}]"""),
            scan["results"])
    }

    @Test
    fun `sends nothing without a report, a token or accessibility findings`() {
        // The task runs three times and must upload nothing each time: first with no report yet,
        // then with no token, then with only a "Performance" finding.
        val task = uploadTask("service-token")
        task.execute()
        report(accessibilityReport)
        task.getStarkToken().set(null as String?)
        task.execute()
        task.getStarkToken().set("service-token")
        report(sarif(sarifRun(rule("UnusedResources", "\"Performance\""), result("UnusedResources"))))
        task.execute()

        assertTrue(service.scans.isEmpty())
    }

    @Test
    fun `goes on after a refused token and fails on a lost connection or a report that is not SARIF or malformed`() {
        report(accessibilityReport)
        // The stub answers the wrong token with 401, and the task is expected to finish without
        // throwing.
        val task = uploadTask("wrong-token")
        task.execute()
        assertTrue(service.scans.isEmpty())

        // With the stub stopped, the connection fails, and that must raise GradleException.
        service.stop()
        task.getStarkToken().set("service-token")
        assertThrows<GradleException> { task.execute() }

        task.getLintReportFile().set(report(accessibilityReport, "lint-results-debug.xml"))
        assertThrows<GradleException> { task.execute() }

        // Cutting the last nine characters leaves the JSON unclosed, so parsing the report must
        // fail.
        task.getLintReportFile().set(report(accessibilityReport.dropLast(9)))
        assertThrows<GradleException> { task.execute() }
    }
}
