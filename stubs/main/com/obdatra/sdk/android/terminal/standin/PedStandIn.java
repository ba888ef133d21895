/*
 * Plain stand-in of the card terminal (a PIN pad reached over Bluetooth, which cannot be had
 * here). It answers the line protocol of the terminal SDK replacement (MpiClient) on a pair of
 * streams: battery, clock, configuration, software info, files (a hard reset installs the
 * configuration files kept, a key import loads the key files kept), display and keypad, and a card
 * in its reader that it reads, sends for online authorisation and approves or declines as the
 * issuer answer (tag 8A) says. The card, the keypad input and the cardholder's cancel are set by
 * whoever drives it.
 */
package com.obdatra.sdk.android.terminal.standin;

import com.obdatra.sdk.android.terminal.miura.tlv.Description;
import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil;
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject;
import com.obdatra.sdk.android.terminal.miura.tlv.TLVParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PedStandIn {
    /** A card in the reader: a chip card with its track 2 data and EMV application. */
    public static class Card {
        public final String pan;
        public final String expiry;
        public final String serviceCode;
        public final String cardholderName;
        public final String applicationLabel;
        public final String aid;

        public Card(String pan, String expiry, String serviceCode, String cardholderName, String applicationLabel, String aid) {
            this.pan = pan;
            this.expiry = expiry;
            this.serviceCode = serviceCode;
            this.cardholderName = cardholderName;
            this.applicationLabel = applicationLabel;
            this.aid = aid;
        }

        String maskedPan() {
            return pan.substring(0, 6) + "FFFFFF".substring(0, pan.length() - 10) + pan.substring(pan.length() - 4);
        }
    }

    public volatile int batteryLevel = 85;
    public volatile int chargingStatus = 2;
    public volatile String serialNumber = "PED-0001";
    public volatile String osType = "M000-OS";
    public volatile String osVersion = "1.4";
    public volatile String mpiType = "M000-MPI";
    public volatile String mpiVersion = "2.3";
    public volatile Card card;
    public volatile boolean cardholderCancels = false;
    public volatile boolean keysInjected = true;
    /** What the cardholder types at the next numeric prompts; an empty queue means cancel. */
    public final ConcurrentLinkedQueue<String> keypadInput = new ConcurrentLinkedQueue<>();
    public final Map<String, String> configuration = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> display = Collections.synchronizedList(new ArrayList<>());

    private long clockOffset = 0;
    private int transactionCounter = 0;
    private boolean cardStatusReports = false;
    private String selectedFile;
    private List<TLVObject> pendingTransaction;

    public PedStandIn() {
        configuration.put("emv.cfg", "1");
        configuration.put("ctls.cfg", "1");
        files.put("terminal.crt", "-----BEGIN CERTIFICATE-----\nterminal\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.UTF_8));
        files.put("prod-sign.crt", "-----BEGIN CERTIFICATE-----\nprod-sign\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.UTF_8));
        files.put("temp-keyload.crt", "-----BEGIN CERTIFICATE-----\ntemp-keyload\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Serves one connection until the request stream ends. */
    public void serve(InputStream requests, OutputStream answers) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(requests, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            handle(line, answers);
        }
    }

    /** Answers one request line (and any event it causes) on the answer stream. */
    public synchronized void handle(String line, OutputStream out) throws IOException {
        String[] a = line.split(" ");
        List<String> events = new ArrayList<>();
        String answer;
        switch (a[0]) {
            case "BATTERY": answer = "OK " + chargingStatus + " " + batteryLevel; break;
            case "RESET":
                if ("Clear_Files".equals(a[1])) files.keySet().removeIf(name -> !name.endsWith(".crt"));
                if ("Hard_Reset".equals(a[1])) installConfiguration();
                answer = "OK " + serialNumber + " " + osType + " " + osVersion + " " + mpiType + " " + mpiVersion;
                break;
            case "P2PE_STATUS": answer = "OK " + flag(keysInjected) + " " + flag(keysInjected) + " 1"; break;
            case "P2PE_INIT": answer = "OK"; break;
            case "P2PE_IMPORT":
                // The key files the management server makes (tms/inject) must have been uploaded.
                boolean uploaded = files.containsKey("pin-key.bin") && files.containsKey("sred-key.bin");
                if (uploaded) keysInjected = true;
                answer = uploaded ? "OK" : "ERR RKI_FAILED";
                break;
            case "CONFIG": {
                StringBuilder sb = new StringBuilder("OK");
                synchronized (configuration) {
                    for (Map.Entry<String, String> e : configuration.entrySet()) sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
                }
                answer = sb.toString();
                break;
            }
            case "CLOCK_SET": clockOffset = Long.parseLong(a[1]) - System.currentTimeMillis(); answer = "OK"; break;
            case "CLOCK_GET": answer = "OK " + (System.currentTimeMillis() + clockOffset); break;
            case "DISPLAY_TEXT": display.add(text(a[1])); answer = "OK"; break;
            case "DISPLAY_IMAGE": display.add("[" + text(a[1]) + "]"); answer = "OK"; break;
            case "KEYBOARD_STATUS":
                answer = "OK";
                if ("Enable".equals(a[1])) events.add("EVT KEY " + (keypadInput.isEmpty() ? 27 : 13));
                break;
            case "NUMERIC": {
                String typed = keypadInput.poll();
                answer = typed == null ? "ERR UserCancelled" : "OK " + typed;
                break;
            }
            case "CARD_STATUS":
                cardStatusReports = "1".equals(a[1]);
                answer = "OK";
                if (cardStatusReports && card != null) events.add("EVT CARD " + cardReport());
                break;
            case "ABORT": pendingTransaction = null; answer = "OK"; break;
            case "START_CONTACTLESS":
                // The card sits in the chip reader, so the contactless read gives way to it.
                answer = card != null ? "ERR CONTACTLESS_ABORT_BY_CARD_INSERT" : "ERR CONTACTLESS_TIMEOUT";
                break;
            case "START_TRANSACTION": answer = startTransaction(a); break;
            case "CONTINUE_TRANSACTION": answer = continueTransaction(a[1]); break;
            case "ONLINE_PIN": answer = cardholderCancels ? "OK CancelOrTimeout - -" : "OK PinEnteredOk " + hex(sha(card == null ? "" : card.pan), 8) + " FFFF0000000000000001"; break;
            case "SELECT_FILE": {
                selectedFile = text(a[2]);
                if ("Truncate".equals(a[1])) files.put(selectedFile, new byte[0]);
                byte[] f = files.get(selectedFile);
                answer = "OK " + (f == null ? 0 : f.length);
                break;
            }
            case "READ_BINARY": {
                byte[] f = files.get(selectedFile);
                int offset = Integer.parseInt(a[1]);
                int len = Integer.parseInt(a[2]);
                if (f == null || offset >= f.length) answer = "OK -";
                else answer = "OK " + HexUtil.bytesToHexStrings(Arrays.copyOfRange(f, offset, Math.min(f.length, offset + len)));
                break;
            }
            case "STREAM_BINARY": {
                byte[] f = files.getOrDefault(selectedFile, new byte[0]);
                byte[] add = HexUtil.hexToBytes(a[1]);
                byte[] joined = Arrays.copyOf(f, f.length + add.length);
                System.arraycopy(add, 0, joined, f.length, add.length);
                files.put(selectedFile, joined);
                answer = "OK";
                break;
            }
            default: answer = "ERR UNKNOWN";
        }
        out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        for (String e : events) out.write((e + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A hard reset installs the configuration files kept (name=value lines): each then reports the version it states. */
    private void installConfiguration() throws IOException {
        synchronized (files) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                if (!f.getKey().endsWith(".cfg")) continue;
                Properties settings = new Properties();
                settings.load(new ByteArrayInputStream(f.getValue()));
                configuration.put(f.getKey(), settings.getProperty("version"));
            }
        }
    }

    private String cardReport() {
        String masked = card.maskedPan().replace('F', '*') + "=" + card.expiry + card.serviceCode;
        return "1 1 0 " + masked + " -";
    }

    /** Reads the chip and asks for online authorisation of amount + tip (tags 9F02, 9F03 in cents). */
    private String startTransaction(String[] a) {
        if (card == null) return "ERR CARD_REMOVED";
        if (cardholderCancels) return "ERR USER_CANCELLED";
        long amount = Long.parseLong(a[2]) + Long.parseLong(a[3]);
        long cashback = Long.parseLong(a[4]);
        int currency = Integer.parseInt(a[5]);
        transactionCounter++;
        List<TLVObject> data = new ArrayList<>();
        data.add(new TLVObject(Description.Application_Identifier_AID_terminal, HexUtil.hexToBytes(card.aid)));
        data.add(new TLVObject(Description.Application_Label, card.applicationLabel.getBytes(StandardCharsets.US_ASCII)));
        data.add(new TLVObject(Description.Cardholder_Name, card.cardholderName.getBytes(StandardCharsets.US_ASCII)));
        data.add(new TLVObject(Description.ICC_Masked_Track_2, HexUtil.hexToBytes(card.maskedPan() + "D" + card.expiry + card.serviceCode + (((card.pan.length() + card.expiry.length() + card.serviceCode.length() + 1) % 2 == 1) ? "F" : ""))));
        data.add(new TLVObject(Description.Amount_Authorised_Numeric, bcd(amount, 6)));
        data.add(new TLVObject(Description.Amount_Other_Numeric, bcd(cashback, 6)));
        data.add(new TLVObject(Description.Transaction_Currency_Code, bcd(currency, 2)));
        data.add(new TLVObject(Description.Terminal_Verification_Results, HexUtil.hexToBytes("0000008000")));
        data.add(new TLVObject(Description.Transaction_Status_Information, HexUtil.hexToBytes("E800")));
        data.add(new TLVObject(Description.Application_Cryptogram, Arrays.copyOf(sha(card.pan + amount + currency + transactionCounter), 8)));
        data.add(new TLVObject(Description.Time, HexUtil.hexToBytes(new java.text.SimpleDateFormat("HHmmss").format(new java.util.Date(System.currentTimeMillis() + clockOffset)))));
        pendingTransaction = data;
        return "OK " + HexUtil.bytesToHexStrings(TLVParser.encode(Collections.singletonList(new TLVObject(Description.Online_Authorisation_Required, data))));
    }

    /** The issuer's answer: authorisation response code "00" approves, anything else declines. */
    private String continueTransaction(String hex) {
        if (pendingTransaction == null) return "ERR INTERNAL_ERROR";
        List<TLVObject> command = TLVParser.decode(HexUtil.hexToBytes(hex));
        TLVObject code = com.obdatra.sdk.android.terminal.miura.CommandUtil.firstMatch(command, Description.Authorisation_Response_Code);
        boolean approved = code != null && "00".equals(code.getData());
        List<TLVObject> data = new ArrayList<>(pendingTransaction);
        if (code != null) data.add(code);
        pendingTransaction = null;
        Description result = approved ? Description.Transaction_Approved : Description.Transaction_Declined;
        return "OK " + HexUtil.bytesToHexStrings(TLVParser.encode(Collections.singletonList(new TLVObject(result, data))));
    }

    private static byte[] bcd(long value, int bytes) {
        String digits = String.format("%0" + (bytes * 2) + "d", value);
        return HexUtil.hexToBytes(digits);
    }

    private static byte[] sha(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b, int n) {
        return HexUtil.bytesToHexStrings(Arrays.copyOf(b, n));
    }

    private static String text(String encoded) {
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }
}
