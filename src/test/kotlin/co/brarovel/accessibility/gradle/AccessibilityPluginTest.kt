/*
 * Checks that applying the plug-in to an Android application or library module, built by
 * androidModule and closed by finishConfiguration, adds the rule and instrumentation dependencies,
 * turns on the SARIF lint report and registers one upload task per variant. Each task is tied to
 * that variant's lint task, report file, token and project name. Without an Android plug-in, the
 * plug-in must add no `stark` extension and no such tasks. finishConfiguration has to run before
 * the task lookups.
 */
package co.brarovel.accessibility.gradle

import co.brarovel.accessibility.example.androidModule
import co.brarovel.accessibility.example.finishConfiguration
import com.android.build.api.dsl.CommonExtension
import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class AccessibilityPluginTest {
    @TempDir
    lateinit var dir: File

    @ParameterizedTest
    @ValueSource(strings = ["com.android.application", "com.android.library"])
    fun `configures an Android module`(androidPlugin: String) {
        val project = androidModule(dir, androidPlugin, "module-token")
        finishConfiguration(project)

        // Each dependency is flattened to group:name:version, so one string per coordinate can be
        // looked up.
        fun dependencies(configuration: String) =
            project.configurations.getByName(configuration).dependencies.map { "${it.group}:${it.name}:${it.version}" }
        assertTrue("co.brarovel:accessibility-lint-rules:1.0.1" in dependencies("lintChecks"))
        assertTrue("co.brarovel:accessibility-instrumentation:1.0.1" in dependencies("androidTestImplementation"))
        assertEquals(true, project.extensions.getByType(CommonExtension::class.java).lint.sarifReport)
        // Pairs the lower-case variant, used in the report file name, with its capitalised form,
        // used in task names.
        for ((variant, capped) in listOf("debug" to "Debug", "release" to "Release")) {
            val task = project.tasks.getByName("starkAccessibilityCheck$capped") as SendResultsToStark
            assertEquals("Verification", task.group)
            assertTrue("lint$capped" in task.dependsOn)
            assertEquals(File(dir, "build/reports/lint-results-$variant.sarif"), task.getLintReportFile().get().asFile)
            assertEquals("module-token", task.getStarkToken().get())
            assertEquals(dir.name, task.getProjectName().get())
        }
    }

    @Test
    fun `configures nothing without an Android plug-in`() {
        // A plain project with no Android plug-in applied first, so applying this plug-in must
        // leave nothing behind.
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.plugins.apply("co.brarovel.accessibility")

        assertNull(project.extensions.findByName("stark"))
        assertTrue(project.tasks.none { it.name.startsWith("starkAccessibilityCheck") })
    }
}
