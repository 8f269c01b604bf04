/*
 * Holds the URI of a file that a finding refers to.
 */
package co.brarovel.accessibility.gradle

data class ArtifactLocation(val uri: String)
