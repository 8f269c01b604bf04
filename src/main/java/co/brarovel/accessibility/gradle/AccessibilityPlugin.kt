/*
 * Adds lint-based accessibility checking to Android Gradle projects. If the Android components
 * extension is present, it creates the stark extension and adds the lint-rule dependency. When the
 * application or library plugin is applied, it also adds the instrumentation test dependency and
 * turns on SARIF lint output. For each variant it registers a SendResultsToStark task. That task
 * gets the extension token and project paths, and it depends on the variant's lint task, whose
 * SARIF report it reads. Without the components extension, only a warning is logged.
 */
package co.brarovel.accessibility.gradle

import com.android.build.api.dsl.Lint
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import org.gradle.api.Plugin
import org.gradle.api.Project

class AccessibilityPlugin : Plugin<Project> {
    companion object {
        const val STARK_VERSION = "1.0.1"
    }

    override fun apply(project: Project) {
        // This lookup runs immediately, so the Android plugin must already be applied; otherwise
        // it returns null and the plugin only warns.
        val androidComponents = project.extensions.findByType(AndroidComponentsExtension::class.java)

        if (androidComponents != null) {
            val extension = project.extensions.create("stark", AccessibilityLinterExtension::class.java)

            // Added for every Android project, unlike the instrumentation dependency, which waits
            // for a plugin id.
            project.dependencies.add("lintChecks", "co.brarovel:accessibility-lint-rules:$STARK_VERSION")
            val addInstrumentationDependency: (Project) -> Unit = {
                it.dependencies.add("androidTestImplementation", "co.brarovel:accessibility-instrumentation:$STARK_VERSION")
            }

            // Lint is reached via reflection on the "android" extension to turn on SARIF output
            val configureLintDefaults: (Project) -> Unit = { projectToConfigure ->
                projectToConfigure.extensions.findByName("android")?.also { androidExtension ->
                    try {
                        (androidExtension.javaClass.getMethod("getLint").invoke(androidExtension) as Lint).let { lint ->
                            lint.sarifReport = true
                            projectToConfigure.logger.info("Stark Plugin: Enabled SARIF report generation for lint.")
                        }
                    } catch (e: Exception) {
                        // A missing getLint method or a non-Lint result is caught here, so the
                        // build continues with SARIF output left unchanged.
                        projectToConfigure.logger.warn("Stark Plugin: Could not configure lint SARIF report via reflection. Error: ${e.message}")
                    }
                } ?: projectToConfigure.logger.warn("Stark Plugin: Android extension not found, cannot configure lint SARIF report.")
            }

            // withId runs now if the plugin is applied, or later when it is.
            project.plugins.withId("com.android.application") {
                addInstrumentationDependency(project)
                configureLintDefaults(project)
            }
            project.plugins.withId("com.android.library") {
                addInstrumentationDependency(project)
                configureLintDefaults(project)
            }

            configureTasks(project, androidComponents, extension)

        } else {
            project.logger.warn("Could not find Android Components Extension. Stark plugin will not be configured.")
        }
    }

    private fun configureTasks(
        project: Project,
        androidComponents: AndroidComponentsExtension<*, *, *>,
        extension: AccessibilityLinterExtension
    ) {
        // Runs once per variant, so variant debug gets starkAccessibilityCheckDebug, which depends
        // on lintDebug.
        androidComponents.onVariants { variant: Variant ->
            val variantNameCapped = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            val taskName = "starkAccessibilityCheck$variantNameCapped"
            val lintTaskName = "lint$variantNameCapped"

            project.tasks.register(taskName, SendResultsToStark::class.java) { task ->
                task.group = "Verification"
                task.description = "Scans and uploads ${variant.name} accessibility lint results to Stark."

                // Passing the property keeps it lazy, so the token is read when the task runs.
                task.getStarkToken().set(extension.starkToken)
                task.getProjectName().set(project.name)
                task.getProjectRootDir().set(project.rootDir.absolutePath)
                task.getProjectDir().set(project.projectDir.absolutePath)
                task.getLintReportFile().set(project.layout.buildDirectory.file("reports/lint-results-${variant.name}.sarif"))

                // Lint must run first so the SARIF file exists.
                task.dependsOn(lintTaskName)
            }
        }
    }
}
