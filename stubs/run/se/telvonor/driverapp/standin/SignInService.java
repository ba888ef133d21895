// Plain stand-in of the card reader SDK's sign-in service (OAuth 2 authorization code with PKCE, in a browser) and of
// the user config it opens, for one merchant account, on the ServicesHost (127.0.0.1):
//   GET  /authorize       the login page: the merchant signs in at once, the page sends the browser back to the
//                         redirect URL with a one-time code and the caller's state (or with error=...)
//   POST /token           code (checked against the PKCE challenge and the redirect URL) or refresh token -> tokens;
//                         the access token is a JWT carrying the granted scopes and the merchant's id
//   POST /api/user/config the merchant's user config, for a valid access token (currency, time zone, the card
//                         payment limits by currency and the reader models the merchant may use, each part with
//                         the hash that tells the app it changed)
package se.telvonor.driverapp.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInService {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** The merchant account that signs in. Amounts are in hundredths of the currency. */
    public static class Merchant {
        public String userId = "5f0b7e4a-2c1d-4d7e-9a51-0c7d2f6b1e01";
        public String organizationId = "8a3c2e10-7b4f-4c59-8d2e-5b1a9f0c3d22";
        public String name = "Taxi 4711";
        public String currency = "SEK";
        public String country = "SE";
        public String timeZone = "Europe/Stockholm";
        public long minimumAmount = 100;
        public long maximumAmount = 1_000_000;
        public String[] supportedReaders = {"com.zalsavel.reader.datecs.1"};
    }

    private static class Grant {
        final String clientId, redirectUri, challenge, scope;

        Grant(String clientId, String redirectUri, String challenge, String scope) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.scope = scope;
        }
    }

    public final Merchant merchant;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public SignInService(ServicesHost host, Merchant merchant) {
        this.merchant = merchant;
        host.handle("/authorize", this::authorize);
        host.handle("/token", this::token);
        host.handle("/api/user/config", this::userConfig);
    }

    /** Whether this access token was given out and still stands. */
    public boolean isValid(String accessToken) {
        // A token is only looked up here. Tokens are never removed, not even after a refresh, and
        // the exp claim is never checked. So a token still passes after the expires_in that /token
        // reports, where an OAuth 2 service rejects an expired token.
        return accessToken != null && accessTokens.containsKey(accessToken);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> q = ServicesHost.fields(exchange.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            ServicesHost.reply(exchange, 400, "text/plain", "redirect_uri missing");
            return;
        }
        String back;
        if (!"code".equals(q.get("response_type")) || empty(q.get("client_id")) || empty(q.get("code_challenge"))
                || !"S256".equals(q.get("code_challenge_method"))) {
            // Every failed check gives invalid_request. That includes a response_type other than
            // code, for which OAuth 2 names unsupported_response_type.
            back = redirect + "?error=invalid_request";
        } else {
            String code = token(24);
            codes.put(code, new Grant(q.get("client_id"), redirect, q.get("code_challenge"), q.getOrDefault("scope", "")));
            back = redirect + "?code=" + encode(code);
        }
        if (q.get("state") != null) back += "&state=" + encode(q.get("state"));
        exchange.getResponseHeaders().set("Location", back);
        ServicesHost.reply(exchange, 302, "text/html", "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> f = ServicesHost.fields(ServicesHost.body(exchange));
        Grant grant;
        if ("authorization_code".equals(f.get("grant_type"))) {
            grant = codes.remove(String.valueOf(f.get("code")));
            if (grant == null || !grant.clientId.equals(f.get("client_id")) || !grant.redirectUri.equals(f.get("redirect_uri"))
                    || !grant.challenge.equals(s256(String.valueOf(f.get("code_verifier"))))) {
                error(exchange, "invalid_grant");
                return;
            }
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            // A refresh hands out the scope of the first grant again. A scope field in the
            // request, which OAuth 2 lets a client send to narrow the scope, is ignored.
            grant = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
            if (grant == null || !grant.clientId.equals(f.get("client_id"))) {
                error(exchange, "invalid_grant");
                return;
            }
        } else {
            error(exchange, "unsupported_grant_type");
            return;
        }
        String refresh = token(32);
        String access = jwt(grant.scope);
        refreshTokens.put(refresh, grant);
        accessTokens.put(access, grant);
        try {
            ServicesHost.reply(exchange, 200, "application/json", new JSONObject()
                    .put("access_token", access)
                    .put("token_type", "Bearer")
                    .put("expires_in", TOKEN_LIFETIME_SECONDS)
                    .put("refresh_token", refresh)
                    .put("scope", grant.scope)
                    .toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void userConfig(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !isValid(auth.substring(7))) {
            ServicesHost.reply(exchange, 401, "application/json", "{\"RESPONSE_CODE\":401,\"RESPONSE_MESSAGE\":\"Unauthorized\"}");
            return;
        }
        try {
            JSONObject emv = new JSONObject()
                    .put("MIN_TRANSACTION_AMOUNT", merchant.minimumAmount)
                    .put("MAX_TRANSACTION_AMOUNT", merchant.maximumAmount);
            JSONObject userInfo = new JSONObject()
                    .put("USER_UUID", merchant.userId)
                    .put("ORGANIZATION_UUID", merchant.organizationId)
                    .put("PUBLIC_NAME", merchant.name)
                    .put("CURRENCY", merchant.currency)
                    .put("COUNTRY_ID", merchant.country)
                    .put("TIME_ZONE_ID", merchant.timeZone);
            JSONObject transactionConfig = new JSONObject()
                    .put("CONFIG_BY_CURRENCY", new JSONObject().put(merchant.currency, new JSONObject().put("EMV", emv)))
                    .put("SUPPORTED_READERS", new JSONArray(merchant.supportedReaders));
            ServicesHost.reply(exchange, 200, "application/json", new JSONObject()
                    .put("RESPONSE_CODE", 200)
                    .put("PAYLOAD", new JSONObject()
                            .put("USER_INFO", userInfo).put("USER_INFO_HASH", hash(userInfo))
                            .put("TRANSACTION_CONFIG", transactionConfig).put("TRANSACTION_CONFIG_HASH", hash(transactionConfig)))
                    .toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String jwt(String scope) throws IOException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        try {
            String header = new JSONObject().put("alg", "none").put("typ", "JWT").toString();
            String claims = new JSONObject()
                    .put("sub", merchant.userId)
                    .put("scope", scope)
                    .put("exp", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS)
                    .put("jti", token(12))
                    .toString();
            return b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void error(HttpExchange exchange, String error) throws IOException {
        ServicesHost.reply(exchange, 400, "application/json", "{\"error\":\"" + error + "\"}");
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The hash by which the app sees that a part of the user config changed. */
    private static String hash(JSONObject part) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(part.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
