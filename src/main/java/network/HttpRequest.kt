/*
 * Sends one HTTP request over HttpURLConnection and maps the outcome to a Response. send builds
 * the URL, execute sets timeouts, method and body, connects and sorts the status code, and
 * readResponse drains the body into a string. Any exception thrown along the way is logged and
 * turned into a read error, while on the normal path the finally step closes the stream that
 * matches the status and then disconnects. The URL is kept in a field so the log message can
 * include it.
 */
package network

import http.HttpMethod
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.network.IRequest
import com.devtodev.analytics.internal.network.IRequestContent
import com.devtodev.analytics.internal.network.Response
import com.devtodev.analytics.internal.utils.JsonPretty
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class HttpRequest(
    private val urlBuilder: UrlBuilder,
    private val type: HttpMethod,
    private val requestContent: IRequestContent,
    private val requestIdentifier: String
) : IRequest {

    /**
     * Set by send before anything else runs, so log messages built later show the URL in use.
     */
    private var url: URL? = null

    override fun send(): Response {
        var connection: HttpURLConnection? = null
        try {
            url = urlBuilder.toUrl()
            // If the opened connection is not an HttpURLConnection, the cast yields null and the
            // request ends with ResponseConnectionNull.
            connection = url?.openConnection() as? HttpURLConnection ?: return Response.ResponseConnectionNull
            return execute(connection)
        } catch (e: Exception) {
            Logger.error(buildLogMessage(type, requestContent))
            connection?.disconnect()
            // Already released: reading the response code of a failed connection would connect again.
            connection = null
            return Response.ResponseDataReadError(e.message)
        } finally {
            if (connection != null) closeConnection(connection)
        }
    }

    private fun execute(connection: HttpURLConnection): Response {
        // Reads time out after 10 seconds and connecting after 60 seconds, and a timeout throws,
        // which send reports as a read error.
        connection.readTimeout = 10 * 1000
        connection.connectTimeout = 60 * 1000
        if (type == HttpMethod.POST) {
            connection.requestMethod = "POST"
            writeRequestBody(connection)
        } else {
            connection.requestMethod = "GET"
        }
        connection.connect()

        // A 422 status gets its own result, checked before the general error branch below.
        if (connection.responseCode == 422) {
            return Response.DoNotRetryIdentification(connection.responseCode)
        }

        // Only 200 and 202 count as success, so a status such as 204 or 500 ends up as
        // ResponseError.
        if (connection.responseCode != HttpURLConnection.HTTP_OK && connection.responseCode != HttpURLConnection.HTTP_ACCEPTED) {
            return Response.ResponseError(
                connection.responseCode,
                connection.responseMessage,
                buildLogMessage(type, requestContent)
            )
        }

        val inputStream = connection.inputStream ?: return Response.ResponseInputNull

        Logger.debug(buildLogMessage(type, requestContent))

        return readResponse(inputStream)
    }

    private fun closeConnection(connection: HttpURLConnection) {
        try {
            // This is only reached after execute has returned, so the response code is already
            // known; codes of 400 and above carry their body on errorStream, and lower codes carry
            // it on inputStream.
            if (connection.responseCode >= 400) {
                connection.errorStream?.close()
            } else {
                connection.inputStream?.close()
            }
        } catch (ignored: Exception) {
            //ignored
        }
        connection.disconnect()
    }

    private fun writeRequestBody(connection: HttpURLConnection) {
        // Empty content sends no body and none of the headers.
        if (requestContent.isEmpty()) return
        for (key in requestContent.header.keys) {
            connection.setRequestProperty(key, requestContent.header[key])
        }
        for (key in requestContent.base64Headers.keys) {
            connection.setRequestProperty(key, requestContent.base64Headers[key])
        }
        connection.doOutput = true
        connection.outputStream.write(requestContent.content)
        connection.outputStream.flush()
        connection.outputStream.close()
    }

    @SuppressWarnings("MagicNumber")
    private fun readResponse(stream: InputStream): Response {
        return try {
            val buf = ByteArray(4096)
            val bos = ByteArrayOutputStream()
            var count: Int
            // Copies the body in 4096-byte chunks until read returns -1 at end of stream, and
            // String then decodes the bytes with the platform default charset.
            while (stream.read(buf).also { count = it } > 0) {
                bos.write(buf, 0, count)
            }
            Response.ResponseResult(String(bos.toByteArray()))
        } catch (e: IOException) {
            Response.ResponseDataReadError(e.message)
        }
    }

    /**
     * Builds a multi-line description of the method, URL, headers, identifier and pretty-printed
     * body, used by both the error and the debug log.
     */
    private fun buildLogMessage(method: HttpMethod, content: IRequestContent): String {
        val formattedHeaders = content.header.map { "\t\t" + it.key + ": " + it.value }.joinToString(",\n")
        val formattedBase64Headers = content.base64Headers.map { "\t\t" + it.key + ": " + it.value }.joinToString(",\n")
        // The identifier line is left out entirely when the identifier is empty.
        val requestIdentifier = if (requestIdentifier.isNotEmpty()) {
            " Content UUID: $requestIdentifier\n"
        } else ""
        return StringBuilder("[Network Module] \n")
            .append(" Method: ").append(method.name).append('\n')
            .append(" URL: ").append(url).append('\n')
            .append(" Headers: \n").append(formattedHeaders).append('\n')
            .append(" EncodedHeaders: \n").append(formattedBase64Headers).append('\n')
            .append(requestIdentifier)
            .append(" Content: ").append(JsonPretty.toPrettyJson(String(content.content))).append('\n')
            .toString()
    }
}
