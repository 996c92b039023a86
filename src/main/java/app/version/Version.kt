/*
 * Wraps a version string as a value with data-class equality.
 */
package app.version

data class Version(val version: String)
