// Stand-in for the app's server, which can't be had here: it serves the one request that
// Webservices.PayGPayment makes, records each paid subscription and answers as ApiResponse.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class AppServer(port: Int) {
    private val payments = mutableMapOf<String?, Map<String, String>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = http.address.port

    init {
        http.createContext("/paygpayment") { exchange ->
            val form = exchange.requestBody.reader().readText().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val reference = form["reference"]
            val answer = if (reference in payments) {
                mapOf("code" to 409, "message" to "Payment $reference is already recorded")
            } else {
                payments[reference] = form
                mapOf("code" to 200, "message" to "Plan ${form["plan"]} is active for user ${form["user_id"]}, " +
                        "${form["method"]} payment $reference")
            }
            val body = Gson().toJson(answer).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
