/*
 * Maps parameter keys to values in insertion order, and a lookup of a missing key never adds an
 * entry.
 */
package abtest

internal class ParamStore {

    var entries = LinkedHashMap<String, ParamValue>()

    fun getParam(key: String): ParamValue {
        return entries[key] ?: ParamValue(value = "", source = ParamSource.Empty)
    }
}
