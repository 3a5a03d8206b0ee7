// Stand-in for the Prado ad server (init, waterfall, creative pages), run in-process on 127.0.0.1.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/**
 * Accepts the init of one publisher and token; answers a waterfall request for a known ad type
 * with the URL of a creative page it serves, unless [mode] says no fill or server error.
 * Point the SDK at it with `TestUtils.serverUrl = server.url`.
 */
class PradoServer(val publisherId: String = "prado-pub", val token: String = "prado-token") : AutoCloseable {
    enum class Mode { FILL, NO_FILL, ERROR }

    @Volatile
    var mode = Mode.FILL

    /** The last form received on each path, e.g. lastRequest["/api/waterfall"]. */
    val lastRequest = ConcurrentHashMap<String, Map<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/initSDK") { exchange ->
            val form = read(exchange)
            val known = form["publisher_id"] == publisherId && form["access_token"] == token
            reply(exchange, 200, """{"status":"${if (known) "ok" else "refused"}"}""")
        }
        server.createContext("/api/waterfall") { exchange ->
            val form = read(exchange)
            val adType = form["ad_type"]
            when {
                mode == Mode.ERROR -> reply(exchange, 500, """{"status":"error"}""")
                mode == Mode.NO_FILL || form["publisher_id"] != publisherId || adType !in PAGES ->
                    reply(exchange, 200, """{"status":"no_fill"}""")
                else -> reply(exchange, 200, """{"status":"ok","ad_type":"$adType","url":"$url/creative/$adType.html"}""")
            }
        }
        server.createContext("/creative/") { exchange ->
            val adType = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".html")
            if (adType in PAGES) reply(exchange, 200, page(adType), "text/html") else reply(exchange, 404, "")
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun read(exchange: HttpExchange): Map<String, String> {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        lastRequest[exchange.requestURI.path] = form
        return form
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val PAGES = setOf("banner", "interstitial", "rewarded")

        /** A creative page speaking the SDK's bridge: ready at once, reward after 5 s, close, click. */
        private fun page(adType: String) = """<!DOCTYPE html><html><body style="margin:0;background:#2a6">
<div id="ad" onclick="KPBridge.click('https://www.example.com/')" style="color:#fff;font:20px sans-serif;padding:12px"></div>
<button onclick="KPBridge.close()">Close</button>
<script>
document.getElementById('ad').textContent = 'Prado ' + KPBridge.widgetType() + ' ad';
function onImpression() { ${if (adType == "rewarded") "setTimeout(function () { KPBridge.reward(); }, 5000);" else ""} }
KPBridge.ready();
</script></body></html>"""
    }
}
