/*
 * Exposes minimum and maximum version numbers and times as Long values.
 */
package app.model

interface VersionRange {
    fun minVersion(): Long
    fun minTime(): Long
    fun maxVersion(): Long
    fun maxTime(): Long
}
