/*
 * Stand-in for the speed-limit (ISA) server that ISAClient (TestClient) and ISASupport talk to: a small working
 * replacement on 127.0.0.1 that serves {base}/version, {base}/isa (op=nearest, op=coord) and
 * {base}/patch/X_Y_SIZE.cdnisa (GET and POST) from the segment data file segments.txt beside it. Its answers are
 * computed with the project's own Coordinates, ISASegment and ISAIO. Any API-Key (or none) is accepted.
 */
package isaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import se.talromex.coord.Coordinates;
import se.talromex.isa.ISAIO;
import se.talromex.isa.ISAPoint;
import se.talromex.isa.ISASegment;

public class IsaServer {
    public static final String DATA_FILE = "stubs/run/isaserver/segments.txt";
    private static final Pattern PATCH = Pattern.compile("/patch/(-?\\d+)_(-?\\d+)_(\\d+)\\.cdnisa");

    final ArrayList<ISASegment> segments = new ArrayList<>();
    int dataVersion;
    long imported, published;
    /** Requests served so far. */
    public volatile int requests;
    private final HttpServer http;

    /** Serves the data file under http://127.0.0.1:port/isa; port 0 takes a free port. */
    public IsaServer(int port, Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t");
            if (f[0].equals("version")) {
                dataVersion = Integer.parseInt(f[1]);
                imported = Instant.parse(f[2]).toEpochMilli();
                published = Instant.parse(f[3]).toEpochMilli();
                continue;
            }
            String[] vertices = f[5].trim().split("\\s+");
            int[] points = new int[vertices.length * 2];
            for (int i = 0; i < vertices.length; i++) {
                String[] ll = vertices[i].split(",");
                ISAPoint p = Coordinates.latLonToSweref99TM(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
                points[2 * i] = p.x;
                points[2 * i + 1] = p.y;
            }
            ISASegment s = new ISASegment(points, Integer.parseInt(f[0]), f[4]);
            s.direction = Byte.parseByte(f[1]);
            s.speedLimit = Short.parseShort(f[2]);
            s.conditionalSpeedLimit = Short.parseShort(f[3]);
            segments.add(s);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/isa/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/isa";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        requests++;
        try {
            Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
            form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath().substring("/isa".length());
            Matcher m = PATCH.matcher(path);
            if (path.equals("/version")) {
                send(ex, 200, "text/plain", (dataVersion + "\n" + imported + "\n" + published + "\n").getBytes());
            } else if (path.equals("/isa") && "coord".equals(form.get("op"))) {
                ISAPoint p = position(form);
                send(ex, 200, "text/plain", (p.x + " " + p.y + "\n").getBytes());
            } else if (path.equals("/isa") && "nearest".equals(form.get("op"))) {
                send(ex, 200, "text/plain", nearest(form).getBytes(StandardCharsets.UTF_8));
            } else if (m.matches()) {
                send(ex, 200, "application/octet-stream", patch(Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), form.containsKey("names")));
            } else {
                send(ex, 404, "text/plain", ("ERR no such service: " + path + "\n").getBytes());
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", ("ERR " + e + "\n").getBytes());
        }
    }

    private static ISAPoint position(Map<String, String> form) {
        return Coordinates.latLonToSweref99TM(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lon")));
    }

    /** Lines "id TAB distance TAB limit TAB conditional limit [TAB name]", nearest first, within size metres. */
    private String nearest(Map<String, String> form) {
        ISAPoint p = position(form);
        int count = Integer.parseInt(form.get("count"));
        float size = Float.parseFloat(form.get("size"));
        ArrayList<int[]> found = new ArrayList<>(); // {index, distance}
        for (int i = 0; i < segments.size(); i++) {
            int d = segments.get(i).minDistanceAndBearingDifference(p, -1)[0];
            if (d <= size)
                found.add(new int[]{i, d});
        }
        found.sort(Comparator.comparingInt(a -> a[1]));
        StringBuilder sb = new StringBuilder();
        for (int[] f : found.subList(0, Math.min(count, found.size()))) {
            ISASegment s = segments.get(f[0]);
            sb.append(s.id).append('\t').append(f[1]).append('\t').append(s.speedLimit).append('\t')
                    .append(s.conditionalSpeedLimit);
            if (form.containsKey("names"))
                sb.append('\t').append(s.streetName);
            sb.append('\n');
        }
        return sb.toString();
    }

    /** The segments whose bounds meet the square with bottom-left corner (x, y) and side size, in ISAIO format. */
    private byte[] patch(int x, int y, int size, boolean names) throws IOException {
        ArrayList<ISASegment> cut = new ArrayList<>();
        for (ISASegment s : segments) {
            ISAPoint bl = s.getBoundsBottomLeft(), tr = s.getBoundsTopRight();
            if (bl.x > x + size || tr.x < x || bl.y > y + size || tr.y < y)
                continue;
            ISASegment c = new ISASegment(s.points, s.id, names ? s.streetName : null);
            c.direction = s.direction;
            c.speedLimit = s.speedLimit;
            c.conditionalSpeedLimit = s.conditionalSpeedLimit;
            cut.add(c);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ISAIO.writeSegmentList(out, cut, dataVersion);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

}
