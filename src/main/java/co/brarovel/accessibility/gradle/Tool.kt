package co.brarovel.accessibility.gradle

/**
 * The tool that produced a run; its driver lists the rules.
 */
data class Tool(val driver: Driver)
