/*
 * Tags each parameter value with its origin: remote, defaults or empty placeholder.
 */
package abtest

internal enum class ParamSource {
    Remote,
    Defaults,
    Empty;
}
