/*
 * A mutable parameter value paired with its source, changed in place by AbTestManager.
 */
package abtest

internal class ParamValue(var value: Any, var source: ParamSource)
