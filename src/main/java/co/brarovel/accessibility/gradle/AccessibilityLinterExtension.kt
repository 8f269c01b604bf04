/*
 * Declares the stark DSL block, which holds the token for upload tasks.
 */
package co.brarovel.accessibility.gradle

import org.gradle.api.provider.Property

abstract class AccessibilityLinterExtension {
    abstract val starkToken: Property<String>
}
