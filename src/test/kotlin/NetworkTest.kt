/*
 * Tests HttpRequest and HttpUrlBuilder against a JDK HttpServer on an ephemeral loopback port. The
 * handler answers with the status named by the last path segment when it is a number, else 200.
 * Its body echoes the method, query, X-Key header and request body. Each Response therefore shows
 * both how the request was built and how its status code was mapped.
 */
import com.devtodev.analytics.internal.network.RequestContent
import com.devtodev.analytics.internal.network.Response
import com.sun.net.httpserver.HttpServer
import http.HttpMethod
import network.HttpRequest
import network.HttpUrlBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class NetworkTest {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val status = exchange.requestURI.path.substringAfterLast('/').toIntOrNull() ?: 200
            // A missing query or header prints as "null", which the expected strings include.
            val text = "${exchange.requestMethod} ${exchange.requestURI.query} " +
                "${exchange.requestHeaders.getFirst("X-Key")} ${exchange.requestBody.readBytes().decodeToString()}"
            // text.length counts chars; for these ASCII texts it equals the bytes written below.
            exchange.sendResponseHeaders(status, text.length.toLong())
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        start()
    }
    private val host = "http://localhost:${server.address.port}"

    @AfterTest
    fun stop() = server.stop(0)

    private fun send(url: HttpUrlBuilder, method: HttpMethod = HttpMethod.GET, content: RequestContent = RequestContent()) =
        HttpRequest(url, method, content, "").send()

    @Test
    fun requestsGiveTheBodyOrTheirError() {
        val get = HttpUrlBuilder(host).apply {
            appendPath("config")
            setQueryParam("a", "1")
            setQueryParam("b", "2")
        }
        // Query params keep the order they were added in and are joined by &.
        assertEquals(Response.ResponseResult("GET a=1&b=2 null "), send(get))
        // Through either base64Headers or header, the server receives X-Key with the given value.
        val post = RequestContent("body".toByteArray(), base64Headers = mapOf("X-Key" to "k"))
        assertEquals(Response.ResponseResult("POST null k body"), send(HttpUrlBuilder(host), HttpMethod.POST, post))
        val plain = RequestContent("body".toByteArray(), header = mapOf("X-Key" to "h"))
        assertEquals(Response.ResponseResult("POST null h body"), send(HttpUrlBuilder(host), HttpMethod.POST, plain))
        // 202 counts as success, giving the body just as 200 does.
        assertEquals(Response.ResponseResult("GET null null "), send(HttpUrlBuilder(host).apply { appendPath("202") }))
        // 422 maps to DoNotRetryIdentification, and 500 to ResponseError, each carrying its code.
        assertEquals(Response.DoNotRetryIdentification(422), send(HttpUrlBuilder(host).apply { appendPath("422") }))
        assertEquals(500, assertIs<Response.ResponseError>(send(HttpUrlBuilder(host).apply { appendPath("500") })).code)

        val closedPort = ServerSocket(0).use { it.localPort }
        // A refused connection and an unparsable URL both end as ResponseDataReadError.
        assertIs<Response.ResponseDataReadError>(send(HttpUrlBuilder("http://localhost:$closedPort")))
        assertIs<Response.ResponseDataReadError>(send(HttpUrlBuilder("not a url")))
    }
}
