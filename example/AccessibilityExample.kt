package co.brarovel.accessibility.example

import co.brarovel.accessibility.gradle.AccessibilityLinterExtension
import com.android.build.api.dsl.CommonExtension
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.project.ProjectStateInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Builds the Android module in [dir] as Gradle would, with [androidPlugin] and then this plug-in applied by
 * their ids, and sets what the module's build script sets, [token] included.
 */
fun androidModule(dir: File, androidPlugin: String = "com.android.application", token: String? = null): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
        .withGradleUserHomeDir(File(dir, "build/gradle-user-home")).build()
    project.plugins.apply(androidPlugin)
    project.plugins.apply("co.brarovel.accessibility")
    project.extensions.getByType(CommonExtension::class.java).apply {
        namespace = "co.brarovel.example"
        compileSdk = 34
    }
    project.extensions.getByType(AccessibilityLinterExtension::class.java).starkToken.set(token)
    return project
}

/** Ends the configuration phase, so that the Android plug-in creates its variants. */
fun finishConfiguration(project: Project) {
    val state = project.state as ProjectStateInternal
    state.toBeforeEvaluate()
    state.toEvaluate()
    state.toAfterEvaluate()
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, state)
    state.configured()
}

/** Runs `starkAccessibilityCheck<Variant>` of the module folder given first, for the variant given second. */
fun main(args: Array<String>) {
    val project = androidModule(File(args[0]).absoluteFile, token = System.getenv("STARK_TOKEN"))
    finishConfiguration(project)
    val task = project.tasks.getByName("starkAccessibilityCheck" + args[1].replaceFirstChar { it.uppercase() })
    try {
        task.actions.forEach { it.execute(task) }
    } catch (e: GradleException) {
        System.err.println("BUILD FAILED: ${e.message} ${e.cause ?: ""}")
        exitProcess(1)
    }
    // Gradle's services keep a thread alive after the task, so the run ends the process itself.
    exitProcess(0)
}
