/*
 * Stand-in for the scan-results service that the upload task sends its findings to, which can't be had here.
 * For the tests and the example only: it serves the one call that the plug-in makes,
 * PUT /api/automated-scan/result/android, keeps the scans it accepts in memory and prints one line for each.
 */
package co.brarovel.accessibility.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ScanResultsService(port: Int, private val token: String) {
    /** The `data` of each scan accepted, in the order received. */
    val scans = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            val (status, body) = answer(exchange)
            val bytes = Gson().toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange): Pair<Int, Any> {
        if (exchange.requestMethod != "PUT" || exchange.requestURI.path != "/api/automated-scan/result/android") {
            return 404 to mapOf("message" to "Not found")
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return 401 to mapOf("message" to "Invalid or missing token")
        }
        val scan = runCatching {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["data"].asJsonObject.takeIf {
                it["name"].asJsonPrimitive.isString && it["type"].asJsonPrimitive.isString &&
                    it["results"].isJsonArray && it["filesScanned"].asJsonPrimitive.isNumber
            }
        }.getOrNull() ?: return 400 to mapOf("message" to "Expected {\"data\": {\"name\", \"type\", \"results\", \"filesScanned\"}}")
        scans.add(scan)
        println("Scan received: ${scan["name"].asString}, ${scan["results"].asJsonArray.size()} results, " +
            "${scan["filesScanned"]} files scanned")
        return 200 to mapOf("data" to scan)
    }

    fun stop() = server.stop(0)
}

/** Serves on the port given first and accepts the token given second, until stopped. */
fun main(args: Array<String>) {
    ScanResultsService(args[0].toInt(), args[1])
    println("Scan-results stand-in listening on http://127.0.0.1:${args[0]}")
}
