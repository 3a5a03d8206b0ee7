// Stand-in for the exchange bidder: answers OpenRTB bid requests priced from the floor and records its notices.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/** POST any path: a bid on the first imp at its bidfloor plus [markup]; GET /notice/...: recorded, 200. */
class ExchangeServer {
    /** Test switch: answer bids with 204 no content. */
    @Volatile
    var noBid = false

    /** Test switch: what a bid adds to the floor. */
    @Volatile
    var markup = 1.0

    /** Bodies of the bid requests received. */
    val requests: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** Every notice URL received (path and query), e.g. "/notice/win?id=r1&price=2.5". */
    val notices: MutableList<String> = CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL of the running server, the bid endpoint. */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    fun start(): ExchangeServer {
        server.createContext("/") { ex ->
            try {
                if (ex.requestURI.path.startsWith("/notice/")) {
                    notices.add(ex.requestURI.toString())
                    reply(ex, 200, "")
                } else if (ex.requestMethod != "POST") {
                    reply(ex, 405, "")
                } else {
                    bid(ex)
                }
            } catch (e: Exception) {
                reply(ex, 400, e.toString())
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun bid(ex: HttpExchange) {
        val request = JSONObject(ex.requestBody.readBytes().decodeToString())
        requests.add(request)
        val imp = request.optJSONArray("imp")?.optJSONObject(0)
        if (noBid || imp == null) return reply(ex, 204, "")
        val id = request.optString("id")
        val media = imp.optJSONObject("banner") ?: imp.optJSONObject("video")
        val notice = { kind: String -> "$url/notice/$kind?id=${URLEncoder.encode(id, "UTF-8")}&price=\${AUCTION_PRICE}" }
        val bid = JSONObject()
            .put("impid", imp.optString("id"))
            .put("price", imp.optDouble("bidfloor", 0.0) + markup)
            .put("adm", "<html><body>Exchange ad for request $id, app ${request.optJSONObject("app")?.optString("bundle")}</body></html>")
            .put("crid", "cx-$id")
            .put("w", media?.optInt("w") ?: 0)
            .put("h", media?.optInt("h") ?: 0)
            .put("nurl", notice("win"))
            .put("burl", notice("bill"))
            .put("lurl", notice("loss") + "&loss=\${AUCTION_LOSS}")
        val body = JSONObject().put("id", id).put("cur", "USD")
            .put("seatbid", JSONArray().put(JSONObject().put("bid", JSONArray().put(bid))))
        reply(ex, 200, body.toString())
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        if (code == 200 && bytes.isNotEmpty()) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
