// Stand-in for the mediation settings server: answers GET /settings/{casId} with the settings given for that casId.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves on 127.0.0.1 (free port) the mediation settings of each casId: the sources of each format
 * ([setSources]) and the app values ([setValues]). An unknown casId gets 404, and [failing] gives
 * 500 to every request.
 */
class SettingsServer : AutoCloseable {
    private val settings = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Volatile
    var failing = false

    /** Base URL for the SDK's settings URL setting. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/settings/") { exchange ->
            val casId = exchange.requestURI.path.removePrefix("/settings/")
            val answer = settings[casId]
            val code = if (failing) 500 else if (answer == null) 404 else 200
            val body = if (code == 200) synchronized(answer!!) { answer.toString() }.toByteArray() else ByteArray(0)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        server.start()
    }

    private fun settingsOf(casId: String) = settings.getOrPut(casId) { JSONObject().put("slots", JSONObject()) }

    /**
     * The sources of a format ([formatValue] as in AdFormat.value), in waterfall order; each is
     * {id, label, floor, params{}} as the settings carry it.
     */
    fun setSources(casId: String, formatValue: Int, vararg sources: JSONObject) {
        val entry = settingsOf(casId)
        synchronized(entry) { entry.getJSONObject("slots").put(formatValue.toString(), JSONArray(sources.toList())) }
    }

    /** Top-level settings of the app: unitId, testMode, country, values{}, revenue{}. */
    fun setValues(casId: String, key: String, value: Any) {
        val entry = settingsOf(casId)
        synchronized(entry) { entry.put(key, value) }
    }

    override fun close() = server.stop(0)

    companion object {
        /** One source entry of a slot. */
        fun source(id: Int, floor: Double, vararg params: Pair<String, Any>): JSONObject =
            JSONObject().put("id", id).put("label", "L$id").put("floor", floor)
                .put("params", JSONObject(params.toMap()))
    }
}
