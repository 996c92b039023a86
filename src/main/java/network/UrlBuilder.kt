/*
 * Builds a URL by appending path segments and query parameters, then toUrl.
 */
package network

import java.net.URL

interface UrlBuilder {
    fun toUrl(): URL
    fun setQueryParam(key: String, value: String)
    fun appendPath(segment: String)
}
