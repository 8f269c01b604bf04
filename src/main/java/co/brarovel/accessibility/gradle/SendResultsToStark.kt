/*
 * Turns a SARIF lint report into simplified accessibility results and uploads them as JSON with an
 * HTTP PUT. The task action runs in a fixed order: check inputs, parse with ResultsParser, read an
 * optional scanned-file count, then send. A missing report, blank base URL, blank token or empty
 * result list ends the task with a log and no upload. Parse errors and exceptions during upload
 * fail the build, but a non-2xx response is only logged.
 */
package co.brarovel.accessibility.gradle

import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class SendResultsToStark : DefaultTask() {

    @InputFile
    abstract fun getLintReportFile(): RegularFileProperty

    @Internal
    abstract fun getStarkToken(): Property<String>

    @Internal
    abstract fun getProjectName(): Property<String>
    
    @Internal
    abstract fun getProjectRootDir(): Property<String>
    
    @Internal
    abstract fun getProjectDir(): Property<String>

    @TaskAction
    fun uploadReport() {
        val report = getLintReportFile().get().asFile
        // The environment variable overrides the default, so the empty-URL check below can only
        // trigger when the variable is set to an empty string.
        val baseUrl = System.getenv("STARK_BASE_URL") ?: "https://app.scanservice.example"
        // An unset token becomes an empty string, so the token check skips the upload instead of
        // throwing.
        val token = getStarkToken().getOrElse("")

        if (!report.exists()) {
            logger.error("Lint report not found at: ${report.path}. Skipping upload.")
            return
        }
        if (baseUrl.isEmpty()) {
            logger.error("Stark base URL is not configured. Skipping upload.")
            return
        }
        if (token.isEmpty()) {
            logger.error("Stark token is not configured. You can get the token from your project in Stark. Skipping upload.")
            return
        }

        logger.lifecycle("Processing lint report and extracting accessibility issues...")

        val parser = ResultsParser()
        val accessibilityResults = try {
            // The extension is lowercased, so "report.SARIF" is accepted; any other extension
            // throws, and the catch below rewraps that as a parse failure.
            when (report.extension.lowercase()) {
                "sarif" -> {
                    val sarifContent = report.readText()
                    parser.parseAndSimplifyLintResults(sarifContent)
                }
                else -> throw GradleException("Unsupported report file type. Only SARIF files are supported.")
            }
        } catch (e: Exception) {
            logger.error("Failed to parse lint results: ${e.message}")
            throw GradleException("Failed to parse lint results", e)
        }

        if (accessibilityResults.isEmpty()) {
            logger.lifecycle("No accessibility issues found in lint report. Nothing to upload.")
            return
        }

        logger.lifecycle("Found ${accessibilityResults.size} accessibility issues to upload.")
        
        // Read total files scanned from the counter file
        var totalFilesScanned = 0
        // This block never fails the task: unset directory properties or read errors leave the
        // count at 0 with a warning.
        try {
            val rootDir = getProjectRootDir().get()
            val moduleDir = getProjectDir().get()
            
            // First try the root project directory
            val fileCountFile = File(rootDir, "build/stark-file-counter.txt")
            // The root project's counter file wins, and the module's file is read only when the
            // root's file is absent; non-numeric content yields 0.
            if (fileCountFile.exists()) {
                totalFilesScanned = fileCountFile.readText().trim().toIntOrNull() ?: 0
                logger.lifecycle("Total files scanned: ${totalFilesScanned}")
            } else {
                // Try the module directory as a fallback
                val moduleFileCountFile = File(moduleDir, "build/stark-file-counter.txt")
                if (moduleFileCountFile.exists()) {
                    totalFilesScanned = moduleFileCountFile.readText().trim().toIntOrNull() ?: 0
                    logger.lifecycle("Total files scanned: ${totalFilesScanned}")
                } else {
                    logger.warn("File count information not found. Metrics may be incomplete.")
                }
            }
        } catch (e: Exception) {
            logger.warn("Failed to read file count information: ${e.message}")
        }

        val gson = Gson()
        // The name joins the project name and the report name without its extension, e.g. "app"
        // and "lint-results.sarif" give "[app] lint-results".
        val payload = mapOf(
            "data" to mapOf(
                "name" to "[${getProjectName().get()}] ${report.name.removeSuffix(".sarif")}",
                "type" to "lint",
                "results" to accessibilityResults,
                "filesScanned" to totalFilesScanned
            )
        )
        val jsonPayload = gson.toJson(payload)

        try {
            val url = "$baseUrl/api/automated-scan/result/android"
            val urlConnection = URL(url).openConnection() as HttpURLConnection

            urlConnection.requestMethod = "PUT"
            urlConnection.doOutput = true
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(jsonPayload)
            }

            val responseCode = urlConnection.responseCode
            // Only 2xx counts as success; other codes are logged, but the task still completes.
            if (responseCode in 200..299) {
                logger.lifecycle("Successfully uploaded accessibility results.")
            } else {
                // The error stream can be null, so the fallback text keeps the log line
                // meaningful.
                val errorMessage = urlConnection.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                    ?: "No error details from server."
                logger.error(
                    "Failed to upload accessibility results. Service responded with $responseCode: ${urlConnection.responseMessage}"
                )
                logger.error("Server response: $errorMessage")
            }
        } catch (e: Exception) {
            // Connection or write failures land here and fail the build, unlike non-2xx responses.
            logger.error("An exception occurred during accessibility results upload.", e)
            throw GradleException("Failed to upload accessibility results due to an exception.", e)
        }
    }
}
