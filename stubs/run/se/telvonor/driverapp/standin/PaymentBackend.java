// Plain stand-in of the card payment backend (the CARD_PAYMENT service, at /mobile on the ServicesHost, 127.0.0.1)
// that the card reader SDK talks to and that commands the reader through it. Every request needs an access token of
// the sign-in stand-in. It answers, in the backend's envelope {"RESPONSE_CODE": .., "PAYLOAD": {..}}:
//   cardpayment/getconfig      the merchant's payment configuration per reader model (tipping: an extra amount that the
//                              customer enters on the reader; no offline)
//   datecs/configuration       the reader's configuration: after the reader has told its serial number and software
//                              (one command), its software is up to date, and the named commands
//                              INIT_TRANSACTION (a reader command that starts a transaction, with slots for the
//                              amount, date and time that the SDK fills in) in conversation "tx", DESCRIPTORS (reads
//                              the card applications the reader supports) and CAPTURE_GRATUITY (asks the customer on
//                              the reader for a tip)
//   datecs/chip|contactless|swipe  the EMV conversation: the reader's online request (its card data as TLV) is
//                              authorised when the amount is within the merchant's limits, and the reader is told so
//                              with one command (ISSUE_READER_COMMAND); the reader's final answer to it gives the
//                              verdict (COMMUNICATION_FINISHED, TRANSACTION_APPROVED with the card's fields and the
//                              purchase's amount, the tip apart, or DECLINED); the amount charged includes the tip
//   cardpayment/approved       a payment approved in a session, looked up again (after a lost answer)
//   datecs/signature, datecs/finalize and datecs/abort (marked on the payment, by the app's own id of it), and the
//   SDK's log uploads (API service, resources/mobile/user-data-uploads)
// The reader frames it writes are the SDK's own ("crone": sequence, command, status, size, payload, XOR checksum).
package se.telvonor.driverapp.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentBackend {
    /** The reader's command that starts a transaction (amount and time come with it). */
    public static final int COMMAND_INIT_TX = 0x401;
    /** Asks the reader for its device info (serial number, software). */
    public static final int COMMAND_DEVICE_INFO = 0x101;
    /** Reads the descriptors of the card applications the reader supports (one 9F06 AID each). */
    public static final int COMMAND_DESCRIPTORS = 0x408;
    /** Asks the customer on the reader for a tip (the reader answers TLV 02: the tip in hundredths, BCD). */
    public static final int COMMAND_CAPTURE_GRATUITY = 0x405;
    /** The backend's answer to the reader's online request: TLV 8A (response code), 89 (authorisation code). */
    public static final int COMMAND_ONLINE_RESPONSE = 0x402;

    /** EMV tags the backend reads from the reader's answers. */
    public static final int TAG_PAN = 0x5A, TAG_AID = 0x4F, TAG_LABEL = 0x50, TAG_TVR = 0x95, TAG_TSI = 0x9B,
            TAG_NAME = 0x5F20, TAG_AMOUNT = 0x9F02, TAG_CID = 0x9F27, TAG_ENTRY = 0x9F39, TAG_ARC = 0x8A,
            TAG_AUTH_CODE = 0x89;

    /** One payment as the backend sees it. */
    public static class Payment {
        public final String id = UUID.randomUUID().toString();
        public final String method;
        /** What the customer is charged, a tip included. */
        public final long amount;
        /** The tip in the amount (the app's REFERENCES.gratuityAmount), 0 without one. */
        public final long gratuity;
        public final String currency;
        /** The app's own id of the payment (REFERENCES.localUUID). */
        public final String localId;
        public final Map<Integer, byte[]> card;
        public String authorizationCode;
        public String result;
        public boolean finalized, aborted;

        Payment(String method, long amount, long gratuity, String currency, String localId, Map<Integer, byte[]> card) {
            this.method = method;
            this.localId = localId;
            this.amount = amount;
            this.gratuity = gratuity;
            this.currency = currency;
            this.card = card;
        }
    }

    private final SignInService signIn;
    private final Map<String, Payment> conversations = new ConcurrentHashMap<>();
    private final Map<String, Payment> bySession = new ConcurrentHashMap<>();
    /** Every payment asked for, the last one last. */
    public final List<Payment> payments = new CopyOnWriteArrayList<>();
    private int authorizations = 100000;

    public PaymentBackend(ServicesHost host, SignInService signIn) {
        this.signIn = signIn;
        host.handle("/mobile/cardpayment/getconfig", e -> answer(e, this::paymentConfiguration));
        host.handle("/mobile/cardpayment/approved", e -> answer(e, this::approved));
        host.handle("/mobile/datecs/configuration", e -> answer(e, this::readerConfiguration));
        host.handle("/mobile/datecs/chip", e -> answer(e, request -> conversation("chip", e, request)));
        host.handle("/mobile/datecs/contactless", e -> answer(e, request -> conversation("contactless", e, request)));
        host.handle("/mobile/datecs/swipe", e -> answer(e, request -> conversation("swipe", e, request)));
        host.handle("/mobile/datecs/signature", e -> answer(e, request -> payload(new JSONObject()
                .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED").put("EMV_CONVERSATION_RESULT", "SIGNATURE_ACCEPTED"))));
        host.handle("/mobile/datecs/finalize", e -> answer(e, request -> ended(request, false)));
        host.handle("/mobile/datecs/abort", e -> answer(e, request -> ended(request, true)));
        host.handle("/api/resources/mobile/user-data-uploads", e -> {
            ServicesHost.body(e); // the SDK's log file, kept nowhere
            ServicesHost.reply(e, signIn.isValid(bearer(e)) ? 200 : 401, "application/json", "{}");
        });
    }

    private interface Handler {
        JSONObject handle(JSONObject request) throws JSONException, IOException;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        if (!signIn.isValid(bearer(exchange))) {
            ServicesHost.reply(exchange, 401, "application/json", "{\"RESPONSE_CODE\":401}");
            return;
        }
        String body = ServicesHost.body(exchange);
        try {
            JSONObject request = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject(ServicesHost.fields(
                    body.isEmpty() ? exchange.getRequestURI().getRawQuery() : body));
            ServicesHost.reply(exchange, 200, "application/json", handler.handle(request).toString());
        } catch (JSONException e) {
            ServicesHost.reply(exchange, 400, "application/json", "{\"RESPONSE_CODE\":400,\"RESPONSE_MESSAGE\":\"" + e.getMessage() + "\"}");
        }
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private static JSONObject payload(JSONObject payload) throws JSONException {
        return new JSONObject().put("RESPONSE_CODE", 200).put("PAYLOAD", payload);
    }

    private JSONObject paymentConfiguration(JSONObject request) throws JSONException {
        // The merchant offers tipping: the customer adds an amount of their own (in hundredths) on the reader.
        JSONObject reader = new JSONObject()
                .put("GRATUITY", new JSONObject().put("AVAILABLE", true).put("TYPE", "EXTRA_AMOUNT")
                        .put("MIN_PA_VERSION", "1.0.0.0").put("CURRENCY_EXPONENT", "00")
                        .put("TYPES", new JSONArray().put(new JSONObject().put("TYPE", "EXTRA_AMOUNT")
                                .put("MIN_PA_VERSION", "1.0.0.0").put("ALLOW_CENTS", true))))
                .put("OFFLINE", new JSONObject().put("AVAILABLE", false));
        JSONObject config = new JSONObject().put("ACCOUNT_TYPE_SELECTION", false);
        for (String model : new String[]{"DATECS_DEVICE_1", "DATECS_DEVICE_2", "DATECS_DEVICE_3"}) config.put(model, reader);
        return payload(config);
    }

    private JSONObject readerConfiguration(JSONObject request) throws JSONException {
        if ("READY_TO_ISSUE_COMMAND".equals(request.optString("EMV_PROTOCOL_STATE"))) {
            // First the reader tells its serial number and software, which the configuration is made for.
            return payload(new JSONObject()
                    .put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                    .put("CONVERSATION_CONTEXT", "cfg")
                    .put("EMV_COMMANDS", new JSONArray().put(hex(frame(1, COMMAND_DEVICE_INFO, new byte[]{(byte) 0xC3, (byte) 0xC1})))));
        }
        // INIT_TRANSACTION has slots that the SDK fills in: the amount (9F02), date (9A) and time (9F21) of the payment.
        // It is the command code and payload size, then the payload; the SDK frames it (sequence, checksum).
        JSONObject init = new JSONObject()
                .put("COMMANDS", new JSONArray().put(new JSONObject()
                        .put("HEX", String.format("%04X000014", COMMAND_INIT_TX) + "9F0206[AMOUNT]9A03[YYMMDD]9F2103[HHMMSS]")
                        .put("PARAMETERS", new JSONObject().put("AMOUNT", new JSONObject().put("FIXED_LENGTH", 12))
                                .put("YYMMDD", new JSONObject().put("FIXED_LENGTH", 6))
                                .put("HHMMSS", new JSONObject().put("FIXED_LENGTH", 6)))))
                .put("CONVERSATION_CONTEXT", "tx");
        JSONObject descriptors = new JSONObject()
                .put("COMMANDS", new JSONArray().put(hex(frame(1, COMMAND_DESCRIPTORS, new byte[0]))));
        JSONObject gratuity = new JSONObject()
                .put("COMMANDS", new JSONArray().put(hex(frame(1, COMMAND_CAPTURE_GRATUITY, new byte[0]))));
        return payload(new JSONObject()
                .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                .put("NAMED_COMMANDS", new JSONObject().put("INIT_TRANSACTION", init).put("DESCRIPTORS", descriptors)
                        .put("CAPTURE_GRATUITY", gratuity))
                .put("SOFTWARE_UPDATE", 0)
                .put("PIN_BYPASS_SUPPORTED", 1));
    }

    private JSONObject conversation(String method, HttpExchange exchange, JSONObject request) throws JSONException {
        String context = request.optString("CONVERSATION_CONTEXT", "");
        Map<Integer, byte[]> answers = new LinkedHashMap<>();
        JSONArray responses = request.optJSONArray("RESPONSE_PAYLOADS");
        for (int i = 0; responses != null && i < responses.length(); i++) {
            byte[] frame = unhex(responses.getString(i));
            answers.putAll(tlv(frame, 6, Math.max(0, frame.length - 7)));
        }
        Payment payment = conversations.remove(context);
        if (payment == null) {
            // The reader's online request: the card it read, and what it asks for.
            long amount = request.optLong("AMOUNT", -1);
            JSONObject references = request.optJSONObject("REFERENCES");
            payment = new Payment(method, amount, references == null ? 0 : references.optLong("gratuityAmount", 0),
                    request.optString("currency", ""), references == null ? "" : references.optString("localUUID", ""), answers);
            payments.add(payment);
            String session = exchange.getRequestHeaders().getFirst("Client-Session-Id");
            if (session != null) bySession.put(session, payment);
            boolean within = amount >= signIn.merchant.minimumAmount && amount <= signIn.merchant.maximumAmount
                    && answers.containsKey(TAG_PAN);
            payment.authorizationCode = within ? String.valueOf(authorizations++) : null;
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            put(tlv, TAG_ARC, (within ? "00" : "05").getBytes());
            if (within) put(tlv, TAG_AUTH_CODE, payment.authorizationCode.getBytes());
            String next = "auth-" + payment.id;
            conversations.put(next, payment);
            return payload(new JSONObject()
                    .put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                    .put("CONVERSATION_CONTEXT", next)
                    .put("EMV_COMMANDS", new JSONArray().put(hex(frame(1, COMMAND_ONLINE_RESPONSE, tlv.toByteArray())))));
        }
        // The reader's final answer: the card's decision (9F27: 0x40 approved, 0x00 declined).
        byte[] cid = answers.get(TAG_CID);
        boolean approved = payment.authorizationCode != null && cid != null && (cid[0] & 0xC0) == 0x40;
        payment.result = approved ? "TRANSACTION_APPROVED" : "DECLINED";
        if (!approved) {
            return payload(new JSONObject()
                    .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                    .put("EMV_CONVERSATION_RESULT", "DECLINED")
                    .put("TITLE", "payment_declined_title")
                    .put("DESCRIPTION", "payment_declined_message")
                    .put("CARD_PAYMENT_UUID", payment.id));
        }
        payment.card.putAll(answers);
        return payload(approvedPayload(payment, request.optJSONObject("REFERENCES")));
    }

    private JSONObject approvedPayload(Payment payment, JSONObject references) throws JSONException {
        String pan = text(payment.card.get(TAG_PAN), true);
        String masked = pan.length() > 10 ? pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4) : pan;
        JSONObject approved = new JSONObject()
                .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                .put("EMV_CONVERSATION_RESULT", "TRANSACTION_APPROVED")
                .put("AMOUNT", payment.amount - payment.gratuity) // the purchase's; the tip comes back in the REFERENCES
                .put("CARD_PAYMENT_UUID", payment.id)
                .put("AUTHORIZATION_CODE", payment.authorizationCode)
                .put("MASKED_PAN", masked)
                .put("CARD_LAST_DIGITS", pan.length() >= 4 ? pan.substring(pan.length() - 4) : pan)
                .put("CARD_TYPE", cardType(pan))
                .put("CARD_PAYMENT_ENTRY_MODE", payment.method.equals("contactless") ? "CONTACTLESS_EMV"
                        : payment.method.equals("swipe") ? "MAGSTRIPE" : "EMV")
                .put("APPLICATION_IDENTIFIER", text(payment.card.get(TAG_AID), true))
                .put("APPLICATION_NAME", text(payment.card.get(TAG_LABEL), false))
                .put("TVR", text(payment.card.get(TAG_TVR), true))
                .put("TSI", text(payment.card.get(TAG_TSI), true))
                .put("CARD_ISSUING_BANK", issuer(pan))
                .put("SIGNATURE_REQUIRED", false);
        if (payment.card.get(TAG_NAME) != null) approved.put("CARDHOLDER_NAME", text(payment.card.get(TAG_NAME), false).trim());
        if (references != null) approved.put("REFERENCES", references);
        return approved;
    }

    private JSONObject approved(JSONObject request) throws JSONException {
        Payment payment = bySession.get(request.optString("sessionId", ""));
        if (payment == null || !"TRANSACTION_APPROVED".equals(payment.result)) {
            return new JSONObject().put("RESPONSE_CODE", 404);
        }
        return payload(approvedPayload(payment, null));
    }

    private JSONObject ended(JSONObject request, boolean aborted) throws JSONException {
        JSONObject references = request.optJSONObject("REFERENCES");
        String localId = references == null ? "" : references.optString("localUUID", "");
        for (Payment p : payments) {
            if (p.localId.equals(localId)) {
                if (aborted) p.aborted = true; else p.finalized = true;
            }
        }
        return new JSONObject().put("RESPONSE_CODE", 200).put("PAYLOAD", new JSONObject().put("REFERENCES",
                references == null ? new JSONObject() : references));
    }

    private static String cardType(String pan) {
        if (pan.startsWith("4")) return "VISA";
        if (pan.startsWith("5") || pan.startsWith("2")) return "MASTERCARD";
        if (pan.startsWith("34") || pan.startsWith("37")) return "AMEX";
        return "OTHER";
    }

    private static String issuer(String pan) {
        return pan.length() >= 6 ? "Bank " + pan.substring(0, 6) : "";
    }

    // --- reader frames and EMV TLV ---

    /** A reader frame: sequence, command (2), status, payload size (2), payload, XOR of all before it. */
    public static byte[] frame(int sequence, int command, byte[] payload) {
        byte[] f = new byte[7 + payload.length];
        f[0] = (byte) sequence;
        f[1] = (byte) (command >> 8);
        f[2] = (byte) command;
        f[4] = (byte) (payload.length >> 8);
        f[5] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 6, payload.length);
        f[f.length - 1] = xor(f, 0, f.length - 1);
        return f;
    }

    public static byte xor(byte[] b, int offset, int length) {
        byte x = 0;
        for (int i = offset; i < offset + length; i++) x ^= b[i];
        return x;
    }

    /** BER-TLV items of b[offset, offset + length), by tag. */
    public static Map<Integer, byte[]> tlv(byte[] b, int offset, int length) {
        Map<Integer, byte[]> items = new LinkedHashMap<>();
        int i = offset, end = Math.min(b.length, offset + length);
        while (i < end) {
            int tag = b[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    if (i >= end) return items;
                    tag = (tag << 8) | (b[i] & 0xFF);
                } while ((b[i++] & 0x80) != 0);
            }
            if (i >= end) return items;
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 3) return items; // not TLV
                len = 0;
                while (n-- > 0 && i < end) len = (len << 8) | (b[i++] & 0xFF);
            }
            if (len < 0 || i + len > end) return items;
            byte[] value = new byte[len];
            System.arraycopy(b, i, value, 0, len);
            items.put(tag, value);
            i += len;
        }
        return items;
    }

    public static void put(ByteArrayOutputStream out, int tag, byte[] value) {
        List<Byte> t = new ArrayList<>();
        for (int v = tag; v != 0; v >>>= 8) t.add(0, (byte) v);
        for (byte x : t) out.write(x);
        if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static String text(byte[] value, boolean hex) {
        if (value == null) return "";
        if (!hex) return new String(value, java.nio.charset.StandardCharsets.ISO_8859_1);
        String h = hex(value);
        int f = h.indexOf('F');
        return f >= 0 && h.substring(f).chars().allMatch(c -> c == 'F') ? h.substring(0, f) : h; // a PAN is padded with F
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
