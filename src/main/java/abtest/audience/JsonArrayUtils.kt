/*
 * Tests JSONArray membership with equals; when the searched value is itself an array, it returns
 * true if the two arrays share any element.
 */
package abtest.audience

import org.json.JSONArray

object JsonArrayUtils {
    @JvmStatic
    fun <T> containsValue(ja: JSONArray, value: T? ): Boolean {
        val len = ja.length()
        var i = 0
        var result = false
        if (len > 0) {
            do {
                result = if (value is JSONArray)
                    containsValue(value, ja.get(i))
                else
                    ja[i] == value
            } while (!result && ++i < len)
        }
        return result
    }
}
