package co.brarovel.accessibility.gradle

import com.google.gson.Gson
import java.io.File

/**
 * Parses and simplifies Lint accessibility results from SARIF output
 */
class ResultsParser {
    private val gson = Gson()

    /**
     * Find all Android modules in a project
     */
    fun findAndroidModules(projectRoot: String): List<String> {
        val modules = mutableListOf<String>()

        try {
            val rootDir = File(projectRoot)
            if (!rootDir.exists() || !rootDir.isDirectory) {
                println("Warning: Project root does not exist or is not a directory: $projectRoot")
                return modules
            }

            // Only direct children of the root are checked, so nested modules and the root itself
            // are never returned. A null listing yields an empty list.
            rootDir.listFiles()?.forEach { item ->
                if (item.isDirectory) {
                    val buildGradle = File(item, "build.gradle")
                    val buildGradleKts = File(item, "build.gradle.kts")

                    if (buildGradle.exists() || buildGradleKts.exists()) {
                        modules.add(item.absolutePath)
                    }
                }
            }
        } catch (e: Exception) {
            println("Warning: Error scanning for Android modules: ${e.message}")
        }

        return modules
    }

    /**
     * Find Android Lint SARIF files in a project directory
     */
    fun findLintSarifFiles(projectRoot: String): List<String> {
        val sarifFiles = mutableListOf<String>()

        // Find all Android modules
        val modules = findAndroidModules(projectRoot)

        // Preferred module order
        val preferredModuleNames = listOf("app", "library", "main")
        // The module order sets the order of returned files. For example, [zeta, main, app, beta]
        // sorts to app, main, beta, zeta.
        val sortedModules =
            modules.sortedWith { a, b ->
                val aName = File(a).name
                val bName = File(b).name
                val aIndex = preferredModuleNames.indexOf(aName)
                val bIndex = preferredModuleNames.indexOf(bName)

                // Prioritize preferred modules, then alphabetical order
                when {
                    // Both indices are between 0 and 2, so subtracting them cannot overflow.
                    aIndex != -1 && bIndex != -1 -> aIndex - bIndex
                    aIndex != -1 -> -1
                    bIndex != -1 -> 1
                    else -> aName.compareTo(bName)
                }
            }

        for (module in sortedModules) {
            val reportsDir = File(module, "build/reports")

            if (reportsDir.exists() && reportsDir.isDirectory) {
                try {
                    // Only lint-results-debug.sarif or lint-results-release.sarif directly in
                    // build/reports matches, in any letter case. A module can contribute both
                    // files.
                    reportsDir
                        .listFiles()
                        ?.filter { file -> file.name.matches(Regex("^lint-results-(debug|release)\\.sarif$", RegexOption.IGNORE_CASE)) }
                        ?.forEach { file -> sarifFiles.add(file.absolutePath) }
                } catch (e: Exception) {
                    println("Warning: Error reading reports directory $reportsDir: ${e.message}")
                }
            }
        }

        return sarifFiles
    }

    /**
     * Parse and simplify SARIF content into a simplified list of results
     */
    fun parseAndSimplifyLintResults(sarifString: String): List<SimplifiedResult> {
        try {
            // Gson leaves absent fields null despite the non-null types. The next access then
            // throws, and the catch below passes the failure on to the caller.
            val data = gson.fromJson(sarifString, SarifFile::class.java)
            val simplifiedResults = mutableListOf<SimplifiedResult>()

            if (data.runs.isEmpty()) return simplifiedResults

            // Get the first run
            val run = data.runs[0]
            // Only the first run is read, and any later runs are ignored.
            // A report without findings may leave out its rules and results, as SARIF allows.
            if (run.tool.driver.rules.isNullOrEmpty() || run.results.isNullOrEmpty()) return simplifiedResults

            // Create mapping of rule IDs to their info
            val accessibilityRules = mutableMapOf<String, RuleInfo>()
            // The tag match is exact and case-sensitive. Rules without properties or tags are
            // never kept.
            for (rule in run.tool.driver.rules) {
                // Check if this rule has Accessibility tag
                val isAccessibilityRule = rule.properties?.tags?.contains("Accessibility") == true

                if (isAccessibilityRule) {
                    // If a rule id repeats, the later rule's description replaces the earlier one.
                    accessibilityRules[rule.id] =
                        RuleInfo(
                            shortDescription = rule.shortDescription.text,
                        )
                }
            }

            // Process the results
            for (result in run.results) {
                val ruleInfo = accessibilityRules[result.ruleId]

                // Results whose rule is not tagged Accessibility are dropped.
                if (ruleInfo != null) {
                    // Get the physical location information
                    val location =
                        if (result.locations.isNotEmpty()) {
                            result.locations[0].physicalLocation
                        } else {
                            null
                        }

                    // Create a simplified result
                    val simplifiedResult =
                        SimplifiedResult(
                            ruleId = result.ruleId,
                            shortDescription = ruleInfo.shortDescription,
                            message = result.message.markdown ?: result.message.text,
                            uri = location?.artifactLocation?.uri ?: "",
                            startLine = location?.contextRegion?.startLine ?: 0,
                            endLine = location?.contextRegion?.endLine ?: 0,
                            snippet = location?.contextRegion?.snippet?.text ?: "",
                        )

                    // Markdown is preferred over plain text. Without a location the entry is still
                    // added, with an empty uri and snippet and lines of 0.
                    simplifiedResults.add(simplifiedResult)
                }
            }

            return simplifiedResults
        } catch (e: Exception) {
            // Malformed input and missing required fields are rethrown, so they are not taken for a
            // report with no findings.
            println("Error parsing SARIF content: ${e.message}")
            throw e
        }
    }
}
