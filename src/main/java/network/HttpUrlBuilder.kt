/*
 * Builds a URL by joining host, path and query parameters as plain text, with no encoding, then
 * parsing the result through URI.
 */
package network

import java.net.URI
import java.net.URL
import java.util.LinkedHashMap

internal class HttpUrlBuilder(private var host: String) : UrlBuilder {

    private var path = ""
    private var queryParams: LinkedHashMap<String, String> = linkedMapOf()

    override fun toUrl(): URL =
        StringBuilder()
            .apply {
                append(host)
                append(path)

                if (queryParams.isNotEmpty()) {
                    append("?")
                }

                queryParams.entries.forEachIndexed { index, (key, value) ->
                    if (index != 0) {
                        append("&")
                    }
                    append(key).append("=").append(value)
                }
            }
            .toString()
            .let(::URI)
            .toURL()

    override fun setQueryParam(key: String, value: String) {
        queryParams[key] = value
    }

    override fun appendPath(segment: String) {
        host += "/$segment"
    }
}
