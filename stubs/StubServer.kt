// Stand-in for the analytics kit's server, which can't be had here: a small HTTP server on this
// machine. It serves the config from a JSON data file (read again on every request), assigns a
// group of a requested experiment on an offers request, and prints and keeps the posted events.
// Data file: {"version", "config", "experiments": [...], "userData": {...}, "replyDelayMs"}.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** Arguments: the port (0 takes a free one) and the data file. */
fun main(args: Array<String>) {
    val server = StubServer(args[0].toInt(), File(args[1]))
    println("Stub server listening on ${server.url}")
}

class StubServer(port: Int, private val dataFile: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val received = CopyOnWriteArrayList<JSONObject>()
    val url: String
        get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/config") { reply(it, data().toString()) }
        server.createContext("/offers") { reply(it, offers(JSONObject(body(it))).toString()) }
        server.createContext("/events") { exchange ->
            JSONArray(body(exchange)).forEach { println("Stub server received event: $it") ; received.add(it as JSONObject) }
            reply(exchange, "")
        }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun data() = JSONObject(dataFile.readText())

    /**
     * The first requested experiment that the data knows and that is not completed gets one of
     * its groups, chosen by the user's id; none such gives an empty reply.
     */
    private fun offers(request: JSONObject): JSONArray {
        val experiments = data().getJSONArray("experiments").map { it as JSONObject }
        val now = System.currentTimeMillis()
        val experiment = request.getJSONArray("experiments").map { (it as Number).toLong() }
            .mapNotNull { id -> experiments.firstOrNull { it.getLong("id") == id } }
            .firstOrNull { it.optLong("completionDate") == 0L || it.optLong("completionDate") > now }
            ?: return JSONArray()
        val groups = experiment.getJSONArray("params").flatMap { (it as JSONObject).getJSONObject("values").keySet() }.distinct().sorted()
        val group = groups[Math.floorMod(request.optString("userId").hashCode(), groups.size)]
        println("Stub server offers group $group of experiment ${experiment.getLong("id")}")
        return JSONArray().put(JSONObject().put("experimentId", experiment.getLong("id")).put("group", group))
    }

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun reply(exchange: HttpExchange, text: String) {
        Thread.sleep(data().optLong("replyDelayMs"))
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
