// Plain stand-in of the card reader SDK's sign-in backend (an OAuth service and the user-config
// service, which no registry serves) and of the browser step of its sign-in. It listens on
// 127.0.0.1; the SDK is pointed at it with the system property torlatro.services.base.
//  - GET  /authorize: the login page; it signs the merchant in at once and redirects to the
//    redirect URL with a one-time code (PKCE S256 challenge kept with it).
//  - POST /token: authorization_code (code + verifier checked) and refresh_token grants; the
//    access token is a JWT whose claims carry the granted scopes and the user id.
//  - POST /api/user/config: the merchant's user config, for a bearer token it issued.
// openBrowser(intent) plays the browser: it follows the login page's redirect and returns the
// redirect as the intent that starts the app's redirect activity; answerBrowser(activity) does
// that for a login page the activity opened, and starts the redirect activity.
package se.telvonor.driverapp.standin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TorlatroSignIn(
    private val userId: String = "7f1c2f9e-0c4e-4d3a-9f57-1d2a3b4c5d6e",
    private val organizationId: String = "3b9d6a1e-5f2c-4e8b-a7d1-9c0e2f4a6b8d",
    private val publicName: String = "Taxi Stockholm AB",
    private val currency: String = "SEK",
    private val country: String = "SE",
) : AutoCloseable {

    private class Grant(val scopes: List<String>, val challenge: String?, val redirectUri: String?)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, List<String>>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** What the stand-in was asked, one line per request: "METHOD path". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString())
            }
        }
        server.start()
    }

    /** Points the SDK at this stand-in. */
    fun install(): TorlatroSignIn = apply { System.setProperty("torlatro.services.base", baseUrl) }

    override fun close() {
        System.clearProperty("torlatro.services.base")
        server.stop(0)
    }

    /**
     * The browser: opens the login URL of [intent] and returns the redirect the login page sends
     * the browser to, as the intent that starts the app's redirect activity.
     */
    fun openBrowser(intent: Intent): Intent {
        val connection = URL(intent.data.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        return Intent(Intent.ACTION_VIEW, Uri.parse(location))
    }

    /**
     * When [activity] has opened this stand-in's login page, plays the browser and starts the
     * app's redirect activity with the redirect. False when no login page is open.
     */
    fun answerBrowser(activity: Activity): Boolean {
        val opened = shadowOf(activity).peekNextStartedActivity() ?: return false
        if (opened.action != Intent.ACTION_VIEW || opened.data?.toString()?.startsWith(baseUrl) != true) return false
        shadowOf(activity).nextStartedActivity
        Robolectric.buildActivity(com.zalsavel.android.auth.OAuthRedirectActivity::class.java, openBrowser(opened)).setup()
        return true
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        when {
            exchange.requestMethod == "GET" && path == "/authorize" -> authorize(exchange)
            exchange.requestMethod == "POST" && path == "/token" -> token(exchange)
            exchange.requestMethod == "POST" && path == "/api/user/config" -> userConfig(exchange)
            else -> reply(exchange, 404, "not found")
        }
    }

    private fun authorize(exchange: HttpExchange) {
        val query = parse(exchange.requestURI.rawQuery)
        val redirect = query["redirect_uri"] ?: return reply(exchange, 400, "no redirect_uri")
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(query["scope"].orEmpty().split(' ').filter { it.isNotEmpty() }, query["code_challenge"], redirect)
        val location = Uri.parse(redirect).buildUpon()
            .appendQueryParameter("code", code)
            .appendQueryParameter("state", query["state"])
            .build().toString()
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun token(exchange: HttpExchange) {
        val form = parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val scopes = when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(form["code"]) ?: return reply(exchange, 400, """{"error":"invalid_grant"}""")
                if (grant.redirectUri != form["redirect_uri"] || grant.challenge != challenge(form["code_verifier"].orEmpty())) {
                    return reply(exchange, 400, """{"error":"invalid_grant"}""")
                }
                grant.scopes
            }
            "refresh_token" -> refreshTokens[form["refresh_token"]] ?: return reply(exchange, 400, """{"error":"invalid_grant"}""")
            else -> return reply(exchange, 400, """{"error":"unsupported_grant_type"}""")
        }
        val refreshToken = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = scopes
        val accessToken = jwt(scopes)
        accessTokens += accessToken
        reply(exchange, 200, JSONObject()
            .put("access_token", accessToken)
            .put("refresh_token", refreshToken)
            .put("expires_in", 3600)
            .toString())
    }

    private fun userConfig(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in accessTokens) return reply(exchange, 401, "")
        val userInfo = JSONObject()
            .put("USER_UUID", userId)
            .put("ORGANIZATION_UUID", organizationId)
            .put("PUBLIC_NAME", publicName)
            .put("TIME_ZONE_ID", "Europe/Stockholm")
            .put("CURRENCY", currency)
            .put("COUNTRY_ID", country)
        val transactionConfig = JSONObject()
            .put("CONFIG_BY_CURRENCY", JSONObject().put(currency, JSONObject().put("EMV",
                JSONObject().put("MIN_TRANSACTION_AMOUNT", 100).put("MAX_TRANSACTION_AMOUNT", 5000000))))
            .put("SUPPORTED_READERS", JSONArray().put("com.zalsavel.reader.datecs.2").put("com.zalsavel.reader.datecs.3"))
        reply(exchange, 200, JSONObject()
            .put("RESPONSE_CODE", 200)
            .put("PAYLOAD", JSONObject().put("USER_INFO", userInfo).put("TRANSACTION_CONFIG", transactionConfig))
            .toString())
    }

    private fun jwt(scopes: List<String>): String {
        fun encode(json: JSONObject) = Base64.encodeToString(
            json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claims = JSONObject()
            .put("scopes", JSONArray(scopes))
            .put("user", JSONObject().put("userId", userId))
            .put("jti", UUID.randomUUID().toString())
        return encode(JSONObject().put("alg", "none")) + "." + encode(claims) + "."
    }

    private fun challenge(verifier: String): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.contains('=') }
        .associate { part ->
            val (key, value) = part.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}
