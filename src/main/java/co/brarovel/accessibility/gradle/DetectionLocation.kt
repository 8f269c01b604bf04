/*
 * Wraps the physical location where a finding was detected.
 */
package co.brarovel.accessibility.gradle

data class DetectionLocation(val physicalLocation: PhysicalLocation)
