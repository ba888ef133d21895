/*
 * Tests the HTTP client against a local JDK HttpServer, started fresh for each test. The server
 * records every request it receives and answers most paths with an echo of the body. It answers
 * 404 on one path and 401 on another unless the right bearer token is sent. The tests send
 * requests through clients set up with an authenticator, interceptors or cookie storage, then
 * compare what the server saw with the response the client returned.
 */
package com.zalsavel.android.net

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class HttpClientImplTest {

    private lateinit var server: HttpServer
    /**
     * Each entry holds the method and URI line, the headers keyed in lower case with repeated
     * values joined by commas, and the body. Access is synchronized because the handler runs on a
     * server thread.
     */
    private val received = mutableListOf<Triple<String, Map<String, String>, String>>()

    /**
     * Read after start, because the port is chosen when the server binds.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // The JDK normalizes header-name case, so keys are lowercased here to match the
            // lookups in the tests.
            val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }
                .mapKeys { it.key.lowercase() }
            synchronized(received) { received += Triple("${exchange.requestMethod} ${exchange.requestURI}", headers, body) }
            val (code, reply) = when {
                exchange.requestURI.path == "/missing" -> 404 to "no such thing"
                // Only the exact value "Bearer fresh" passes, so the first, unauthenticated try
                // always gets a 401.
                exchange.requestURI.path == "/secret" && headers["authorization"] != "Bearer fresh" -> 401 to "who are you"
                else -> 200 to "echo:$body"
            }
            val bytes = reply.toByteArray()
            exchange.responseHeaders.add("X-Reply", "yes")
            // The length is fixed and known up front, and the reply text is sent on error codes
            // too.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    /**
     * Builds a form body with one field per pair, in the given order.
     */
    private fun formBody(vararg fields: Pair<String, String>) = FormUrlEncodedBody.Builder().apply {
        fields.forEach { (key, value) -> field { name = key; this.value = value } }
    }.build()

    @Test
    fun `a body is sent with its type and length, and a 2xx reply becomes the body`() {
        val client = HttpClient.builder().build()
        val request = Request.Builder()
            .url("$base/echo")
            .method(HttpMethod.POST, formBody("a" to "1", "b" to "x y"))
            .header("X-Custom", "v")
            .build()

        val response = client.executeRequest(request)

        val (line, headers, body) = received.single()
        assertEquals("POST /echo", line)
        // The space in "x y" is form-encoded as "+".
        assertEquals("a=1&b=x+y", body)
        assertEquals(ContentType.FORM_URL_ENCODED.displayName, headers["content-type"])
        // "a=1&b=x+y" is 9 characters, so the length is taken from the encoded body.
        assertEquals("9", headers["content-length"])
        assertEquals("v", headers["x-custom"])
        assertEquals(200, response.code)
        assertEquals("echo:a=1&b=x+y", response.body)
        assertNull(response.errorBody)
        // Response header values are lists, looked up by lower-case name.
        assertEquals(listOf("yes"), response.headers["x-reply"])
    }

    @Test
    fun `a reply outside 2xx carries its text as the error body`() {
        val response = HttpClient.builder().build()
            .executeRequest(Request.Builder().url("$base/missing").build())

        assertEquals(404, response.code)
        // A non-2xx reply leaves body null and puts the text in errorBody.
        assertNull(response.body)
        assertEquals("no such thing", response.errorBody)
    }

    @Test
    fun `a 401 is answered once by the authenticator and the reply keeps the first one`() {
        val client = HttpClient.builder()
            .authenticator(Authenticator { failed ->
                failed.request.newBuilder().header("Authorization", "Bearer fresh").build()
            })
            .build()

        val response = client.executeRequest(Request.Builder().url("$base/secret").build())

        assertEquals(200, response.code)
        // The returned response is the retry, and the 401 it answered stays reachable through
        // priorResponse.
        assertEquals(401, response.priorResponse?.code)
        // The server saw two requests: first with no Authorization header, then with the one the
        // authenticator added.
        assertEquals(listOf(null, "Bearer fresh"), received.map { it.second["authorization"] })
    }

    @Test
    fun `interceptors run in order before the call and see its reply`() {
        val seen = mutableListOf<String>()
        val client = HttpClient.builder()
            .addInterceptor { chain ->
                seen += "first"
                // The first interceptor passes on a changed request, so later interceptors and the
                // server see the added header.
                chain.proceed(chain.request.newBuilder().header("X-Step", "1").build())
            }
            .addInterceptor { chain ->
                seen += "second:" + chain.request.headers["x-step"]
                chain.proceed(chain.request).also { seen += "reply:${it.code}" }
            }
            .build()

        val request = Request.Builder().url("$base/echo").build()
        val response = client.executeRequest(request)

        assertEquals(listOf("first", "second:[1]", "reply:200"), seen)
        assertEquals("1", received.single().second["x-step"])
        assertEquals(200, response.code)
    }

    @Test
    fun `stored cookies go in one header, each apart`() {
        // Storage is keyed by host; two cookies are stored for the server's host.
        val kept = mutableMapOf("127.0.0.1" to listOf(HttpCookie("a", "1", path = "/"), HttpCookie("b", "2", path = "/")))
        val storage = object : CookiesStorage {
            override fun get(host: String) = kept[host].orEmpty()
            override fun save(host: String, cookies: List<HttpCookie>) { kept[host] = cookies }
        }

        HttpClient.builder().cookiesStorage(storage).build().executeRequest(Request.Builder().url("$base/echo").build())

        // The cookies as java.net.CookieManager writes them, joined by "; ".
        assertEquals("\$Version=\"1\"; a=\"1\";\$Path=\"/\"; b=\"2\";\$Path=\"/\"", received.single().second["cookie"])
    }

    @Test
    fun `a body of several lines keeps its line breaks`() {
        val text = "first\nsecond".toByteArray()
        val body = object : RequestBody {
            // The body is read from a stream whose length is given up front.
            override val inputStream = text.inputStream()
            override val contentType = ContentType.TEXT_PLAIN_UTF_8
            override val contentLength = text.size.toLong()
        }

        val response = HttpClient.builder().build()
            .executeRequest(Request.Builder().url("$base/echo").method(HttpMethod.POST, body).build())

        // The echo shows that the newline reached the server unchanged.
        assertEquals("echo:first\nsecond", response.body)
    }
}
