/*
 * Pairs an artifact URI with the region of lines inside it.
 */
package co.brarovel.accessibility.gradle

data class PhysicalLocation(
    val artifactLocation: ArtifactLocation,
    val contextRegion: ContextRegion
)
