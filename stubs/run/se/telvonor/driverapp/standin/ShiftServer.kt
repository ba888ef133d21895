// Small working replacement of the shift upload server on 127.0.0.1: it accepts
// POST <base>/api/v1/shift with an x-api-key header and keeps every shift it is sent
// (a body sent with Content-Encoding gzip is unpacked).
// The SDK is pointed at it with Taximeter.setCustomApiEnvironment(url(), key) and
// apiEnvironment = DigitaxApiEnvironment.Custom.
package se.telvonor.driverapp.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.zip.GZIPInputStream

class ShiftServer(private val apiKey: String) {
    class Upload(val apiKey: String?, val json: String)

    val uploads: MutableList<Upload> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/api/v1/shift") { exchange ->
            val key = exchange.requestHeaders.getFirst("x-api-key")
            val code = when {
                exchange.requestMethod != "POST" -> 405
                key != apiKey -> 401
                else -> {
                    val body = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
                    uploads.add(Upload(key, body.readBytes().toString(Charsets.UTF_8))); 200
                }
            }
            val answer = (if (code == 200) "{\"result\":\"OK\"}" else "{\"result\":\"refused\"}").toByteArray()
            exchange.sendResponseHeaders(code, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    fun url() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
