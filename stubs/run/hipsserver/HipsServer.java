/*
 * Small working replacement of the card terminal's management and payment server (a hosted
 * service that cannot be reached here), on 127.0.0.1: terminal activation, parameters, key
 * injection and parameter files (tms/*), and card payments (payments/emv, capture, refund,
 * reversal, advice). It keeps what it is sent and answers from it: a terminal must be activated to
 * use it, a payment is authorised against the funds left on the card's account, and the card's
 * final answer (approved or declined template) settles or fails the payment.
 */
package hipsserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdatra.sdk.android.terminal.miura.CommandUtil;
import com.obdatra.sdk.android.terminal.miura.tlv.Description;
import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil;
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject;
import com.obdatra.sdk.android.terminal.miura.tlv.TLVParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HipsServer implements AutoCloseable {
    /** One update the terminal is to install: a file and its version. */
    public static class ParameterFile {
        final String id;
        final String name;
        final String type;
        final String version;
        final byte[] content;

        public ParameterFile(String name, String type, String version, byte[] content) {
            this.id = UUID.randomUUID().toString();
            this.name = name;
            this.type = type;
            this.version = version;
            this.content = content;
        }
    }

    /** A small configuration file (name=value lines as in a properties file, one of them its version) that the console's server offers. */
    public static final String PARAMETER_FILE = "stubs/run/hipsserver/ctls.cfg";

    private final HttpServer http;
    private final Gson gson = new Gson();
    /** Activation tokens issued, and whether the merchant has confirmed their code. */
    private final Map<String, Boolean> activations = new ConcurrentHashMap<>();
    /** Funds left per card number (last four digits); a card not listed has defaultFunds. */
    public final Map<String, Integer> funds = new ConcurrentHashMap<>();
    public volatile int defaultFunds = 1_000_000;
    /** Whether a merchant confirms each activation code at once (the portal step). */
    public volatile boolean confirmActivations = true;
    /** Files every terminal is to install, by id; an installed one is no longer offered. */
    public final Map<String, ParameterFile> pendingFiles = new ConcurrentHashMap<>();
    public final List<String> appliedUpdates = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int shortIds = 0;

    public HipsServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Offers every terminal the configuration file at [path], under its own name and the version it states. */
    public void offer(Path path) throws IOException {
        byte[] content = Files.readAllBytes(path);
        Properties settings = new Properties();
        settings.load(new ByteArrayInputStream(content));
        ParameterFile f = new ParameterFile(path.getFileName().toString(), "config", settings.getProperty("version"), content);
        pendingFiles.put(f.id, f);
    }

    /** The base URL the SDK's setting ("hips.baseUrl") is to point at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path);
        try {
            if (path.startsWith("/files/")) {
                ParameterFile f = pendingFiles.get(path.substring("/files/".length()));
                if (f == null) send(ex, 404, error("invalid_request", "no such file"));
                else sendBytes(ex, f.content);
                return;
            }
            if (method.equals("POST") && path.equals("/tms/activation")) {
                String token = UUID.randomUUID().toString().replace("-", "");
                activations.put(token, confirmActivations);
                JsonObject o = new JsonObject();
                o.addProperty("success", "true");
                o.addProperty("activation_code", String.format("%06d", Math.abs(token.hashCode()) % 1_000_000));
                o.addProperty("activation_token", token);
                send(ex, 200, o);
                return;
            }
            String token = basicUser(ex.getRequestHeaders().getFirst("Authorization"));
            if (method.equals("GET") && path.equals("/tms/activation/check")) {
                if (!Boolean.TRUE.equals(activations.get(token))) {
                    send(ex, 404, error("invalid_request", "activation not confirmed"));
                } else {
                    JsonObject o = new JsonObject();
                    o.addProperty("success", "true");
                    send(ex, 200, o);
                }
                return;
            }
            // Everything else is for activated terminals only.
            if (token == null || !Boolean.TRUE.equals(activations.get(token))) {
                send(ex, 401, error("authentication_error", "terminal not activated"));
                return;
            }
            JsonObject req = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (method.equals("POST") && path.equals("/tms/parameters")) send(ex, 200, parameters(req, ex));
            else if (method.equals("POST") && path.equals("/tms/inject")) send(ex, 200, injectKeys(req));
            else if (method.equals("POST") && path.equals("/payments/emv")) send(ex, 200, authorise(token, req));
            else if (method.equals("PATCH") && path.equals("/payments/emv")) {
                JsonObject p = complete(token, req);
                if (p == null) send(ex, 404, error("invalid_request", "no payment to complete"));
                else send(ex, 200, p);
            } else if (method.equals("PATCH") && path.matches("/payments/[^/]+/emv/(capture|refund)")) {
                JsonObject p = payments.get(path.split("/")[2]);
                if (p == null) send(ex, 404, error("invalid_request", "no such payment"));
                else {
                    p.addProperty("status", path.endsWith("capture") ? "successful" : "refunded");
                    send(ex, 200, p);
                }
            } else if (method.equals("POST") && path.equals("/payments/emv/reversal")) {
                JsonObject p = req.has("payment_id") && !req.get("payment_id").isJsonNull() ? payments.get(req.get("payment_id").getAsString()) : null;
                if (p == null) send(ex, 404, error("invalid_request", "no such payment"));
                else {
                    refund(p);
                    p.addProperty("status", "void");
                    send(ex, 200, p);
                }
            } else if (method.equals("POST") && path.equals("/payments/emv/advice")) {
                JsonObject o = new JsonObject();
                JsonArray batch = req.getAsJsonArray("batch");
                o.add("accepted", new JsonArray());
                o.add("rejected", new JsonArray());
                o.addProperty("accepted_count", batch == null ? 0 : batch.size());
                o.addProperty("rejected_count", 0);
                send(ex, 200, o);
            } else send(ex, 404, error("invalid_request", "unknown path " + path));
        } catch (RuntimeException e) {
            send(ex, 500, error("api_error", String.valueOf(e.getMessage())));
        }
    }

    /** Terminal settings, and the files still to install (the ones it reports applied are done). */
    private JsonObject parameters(JsonObject req, HttpExchange ex) {
        JsonArray applied = req.getAsJsonArray("applied_updates");
        if (applied != null) for (JsonElement id : applied) {
            appliedUpdates.add(id.getAsString());
            pendingFiles.remove(id.getAsString());
        }
        JsonObject o = new JsonObject();
        o.addProperty("terminal_id", "T0001");
        o.addProperty("terminal_id_emv_compatible", "00000001");
        o.addProperty("terminal_type", "miura_m010");
        o.addProperty("blocked", false);
        o.addProperty("enforce_updates", false);
        o.add("updates", updates(ex));
        JsonObject merchant = new JsonObject();
        merchant.addProperty("id", "M0001");
        merchant.addProperty("name", "Taxi Stand-in AB");
        merchant.addProperty("company_number", "556000-0000");
        merchant.addProperty("tax_vat_number", "SE556000000001");
        merchant.addProperty("address_line_1", "Gatan 1");
        merchant.addProperty("address_line_2", "");
        merchant.addProperty("city", "Stockholm");
        merchant.addProperty("region", "Stockholm");
        merchant.addProperty("country", "SE");
        merchant.addProperty("phone", "+4600000000");
        JsonObject geo = new JsonObject();
        geo.addProperty("latitude", 59.33);
        geo.addProperty("longitude", 18.06);
        merchant.add("geocode", geo);
        o.add("merchant", merchant);
        JsonObject s = new JsonObject();
        s.addProperty("dcc", false);
        s.addProperty("default_tip", false);
        s.addProperty("offline_pin", false);
        s.addProperty("default_tip_flow", 0);
        s.addProperty("default_currency", "SEK");
        s.addProperty("allow_offline", false);
        s.addProperty("max_tip_multiplier", 1.0);
        s.addProperty("offline_floor_limit", 0);
        s.addProperty("allow_cashback", false);
        s.addProperty("parameter_update_at", iso(System.currentTimeMillis() + 24L * 3600 * 1000));
        s.addProperty("time_now", iso(System.currentTimeMillis()));
        JsonObject locale = new JsonObject();
        for (String[] kv : new String[][]{{"hips_core_add_tip", "Add tip?"}, {"hips_core_total_tip", "Total"},
                {"hips_core_decline_error_cancelled_by_user", "Cancelled"}, {"hips_core_decline_error_technical_error", "Technical error"},
                {"hips_core_decline_error_timeout", "Timeout"}, {"hips_core_decline_error_tip_parse_error", "Tip not understood"},
                {"hips_core_decline_error_unexpected_error", "Unexpected error"}, {"hips_core_tip_amount_too_high", "Tip too high"},
                {"hips_core_tip_amount_too_low", "Total too low"}, {"hips_core_transaction_insert_card", "Insert card"},
                {"hips_core_transaction_insert_or_swipe", "Insert or swipe"}, {"hips_core_transaction_processing", "Processing"},
                {"hips_core_transaction_swipe_card", "Swipe card"}}) locale.addProperty(kv[0], kv[1]);
        s.add("locale", locale);
        o.add("terminal_settings", s);
        return o;
    }

    private JsonArray updates(HttpExchange ex) {
        JsonArray a = new JsonArray();
        for (ParameterFile f : pendingFiles.values()) {
            JsonObject u = new JsonObject();
            u.addProperty("id", f.id);
            u.addProperty("name", f.name);
            u.addProperty("file_type", f.type);
            u.addProperty("version", f.version);
            u.addProperty("content_base64", Base64.getEncoder().encodeToString(f.content));
            u.addProperty("resource_uri", baseUrl() + "files/" + f.id);
            a.add(u);
        }
        return a;
    }

    /** Key files made for the terminal from the certificates it sent. */
    private JsonObject injectKeys(JsonObject req) {
        JsonObject o = new JsonObject();
        o.addProperty("terminal_id", "T0001");
        o.addProperty("terminal_type", req.get("terminal_type").getAsString());
        o.addProperty("success", true);
        JsonArray updates = new JsonArray();
        String iksn = req.get("suggestedIKSN").getAsString();
        for (String name : new String[]{"pin-key.bin", "sred-key.bin"}) {
            JsonObject u = new JsonObject();
            u.addProperty("id", UUID.randomUUID().toString());
            u.addProperty("name", name);
            u.addProperty("file_type", "key");
            u.addProperty("version", "1");
            u.addProperty("content_base64", Base64.getEncoder().encodeToString((name + ":" + iksn + ":" + req.get("terminalCert").getAsString().hashCode()).getBytes(StandardCharsets.UTF_8)));
            updates.add(u);
        }
        o.add("updates", updates);
        return o;
    }

    /** Authorises a card payment against the card's funds and answers the card with tag 8A. */
    private synchronized JsonObject authorise(String token, JsonObject req) {
        List<TLVObject> tlv = TLVParser.decode(HexUtil.hexToBytes(req.get("tlv").getAsString()));
        String track = data(tlv, Description.ICC_Masked_Track_2);
        String pan = track.toUpperCase().split("D")[0];
        String last4 = pan.substring(pan.length() - 4);
        int gross = req.get("gross_amount").getAsInt();
        int left = funds.getOrDefault(last4, defaultFunds);
        boolean approved = gross <= left;
        if (approved) funds.put(last4, left - gross);

        JsonObject p = new JsonObject();
        String id = UUID.randomUUID().toString();
        p.addProperty("id", id);
        p.addProperty("short_id", String.format("P%05d", ++shortIds));
        p.addProperty("object", "payment");
        p.addProperty("source", "card");
        p.addProperty("status", approved ? "authorized" : "failed");
        JsonObject card = new JsonObject();
        card.addProperty("id", "card_" + last4);
        card.addProperty("object", "card");
        card.addProperty("token", Integer.toHexString(pan.hashCode()));
        card.addProperty("expire", track.toUpperCase().split("D")[1].substring(0, 4));
        card.addProperty("scheme", pan.startsWith("4") ? "VISA" : "MASTERCARD");
        card.addProperty("is_eu", true);
        card.addProperty("is_business", false);
        card.addProperty("is_credit", true);
        card.addProperty("is_debit", false);
        card.addProperty("is_prepaid", false);
        card.addProperty("bank", "Stand-in Bank");
        card.addProperty("country_code", "SE");
        card.addProperty("fingerprint", Integer.toHexString((pan + "fp").hashCode()));
        card.addProperty("last4", last4);
        card.addProperty("pan", pan.replace('F', '*'));
        p.add("card", card);
        p.addProperty("amount", gross);
        p.addProperty("tip_amount", req.get("tip_amount").getAsInt());
        p.addProperty("amount_formatted", String.format("%d.%02d %s", gross / 100, gross % 100, req.get("currency").getAsString()));
        p.addProperty("amount_currency", req.get("currency").getAsString());
        p.addProperty("settlement_amount", gross);
        p.addProperty("settlement_currency", req.get("currency").getAsString());
        p.addProperty("authorization_code", approved ? String.format("%06d", Math.abs(id.hashCode()) % 1_000_000) : "");
        p.addProperty("aid", data(tlv, Description.Application_Identifier_AID_terminal));
        p.addProperty("tvr", data(tlv, Description.Terminal_Verification_Results));
        p.addProperty("tsi", data(tlv, Description.Transaction_Status_Information));
        if (approved) p.add("decline_reason", null);
        else p.addProperty("decline_reason", "insufficient_funds");
        p.addProperty("receipt_string", "Z3 " + data(tlv, Description.Application_Cryptogram) + " Hips");
        p.addProperty("cardholder_name", data(tlv, Description.Cardholder_Name));
        p.addProperty("emv_application_name", data(tlv, Description.Application_Label));
        p.addProperty("emv_cryptogram", data(tlv, Description.Application_Cryptogram));
        p.addProperty("status_code", approved ? "00" : "51");
        p.addProperty("source_scheme", pan.startsWith("4") ? "visa" : "mastercard");
        p.addProperty("source_method", "purchase");
        p.addProperty("cardholder_verification_method", "pin");
        p.addProperty("created_at", iso(System.currentTimeMillis()));
        byte[] answer = TLVParser.encode(Collections.singletonList(new TLVObject(Description.Authorisation_Response_Code, (approved ? "00" : "51").getBytes(StandardCharsets.US_ASCII))));
        p.addProperty("tlv", HexUtil.bytesToHexStrings(answer));
        JsonObject receipt = new JsonObject();
        receipt.add("receipt", new JsonArray());
        p.add("receipt_data", receipt);
        p.addProperty("test", req.get("test").getAsBoolean());
        p.addProperty("_token", token);
        p.addProperty("_reference", req.get("reference").getAsString());
        payments.put(id, p);
        return p;
    }

    /** The card's final answer: an approved template settles the payment, a declined one fails it. */
    private synchronized JsonObject complete(String token, JsonObject req) {
        JsonObject p = null;
        for (JsonObject candidate : payments.values()) {
            if (candidate.get("_token").getAsString().equals(token)
                    && candidate.get("_reference").getAsString().equals(req.get("reference").getAsString())
                    && !candidate.get("tlv").isJsonNull()) p = candidate;
        }
        if (p == null) return null;
        List<TLVObject> tlv = TLVParser.decode(HexUtil.hexToBytes(req.get("tlv").getAsString()));
        TLVObject code = CommandUtil.firstMatch(tlv, Description.Authorisation_Response_Code);
        boolean cardApproved = code != null && "00".equals(code.getData()) && "authorized".equals(p.get("status").getAsString());
        if (!cardApproved && "authorized".equals(p.get("status").getAsString())) refund(p);
        p.addProperty("status", cardApproved ? "successful" : "failed");
        p.add("tlv", null);
        return p;
    }

    private void refund(JsonObject p) {
        String last4 = p.getAsJsonObject("card").get("last4").getAsString();
        funds.merge(last4, p.get("amount").getAsInt(), Integer::sum);
    }

    private static String data(List<TLVObject> tlv, Description d) {
        TLVObject o = CommandUtil.firstMatch(tlv, d);
        return o == null ? "-" : o.getData();
    }

    private static String basicUser(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return decoded.substring(0, decoded.indexOf(':'));
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JsonObject error(String type, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    private void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
