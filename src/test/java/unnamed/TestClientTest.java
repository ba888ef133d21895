/*
 * Runs TestClient's command loop against one shared IsaServer: scripted lines go in on standard
 * input, and what the client writes to standard output and error is captured. The expected data
 * version, segment ids, limits, distances and street name all come from the server's DATA_FILE, so
 * they change whenever that file changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import isaserver.IsaServer;

/** Each TestClient command against the speed-limit server replacement and its data file. */
public class TestClientTest {
    static IsaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new IsaServer(0, Path.of(IsaServer.DATA_FILE));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs TestClient on the given input lines; returns {standard output, standard error}. */
    static String[] session(String... lines) throws Exception {
        // The real streams are saved here and restored in finally, even when run throws, so later
        // tests and JUnit do not write into a discarded buffer.
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        try {
            // The trailing newline makes the last command a complete line; after it the input
            // stream ends.
            System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
            // Autoflush, and UTF-8 both when writing and when decoding, so the returned text
            // matches what the client printed.
            System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
            new TestClient().run(new String[]{server.url()});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return new String[]{o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8)};
    }

    @Test
    public void verPrintsTheDataVersionOfTheDataFile() throws Exception {
        String out = session("ver")[0];
        // Date.toString uses the default time zone, so the expected text is built from the same
        // instants rather than written out, which keeps the test independent of the machine's
        // zone.
        assertTrue(out, out.startsWith("DataVersion{version=3, importedDate="
                + new Date(Instant.parse("2026-11-30T02:00:00Z").toEpochMilli()) + ", publishedDate="
                + new Date(Instant.parse("2026-12-01T06:00:00Z").toEpochMilli()) + "}"));
    }

    @Test
    public void nearListsSegmentsNearestFirstAndLeavesTheClientUsable() throws Exception {
        // The conv after near checks that the client still takes commands after listing segments.
        String[] out = session("near 57.70005 11.9010", "conv 57.7 11.9");
        // Nearest first: the distances rise 6, 60, 121, 552.
        assertTrue(out[0], out[0].startsWith("ISA 101 limit 50 distance 6\nISA 102 limit 30 distance 60\n"
                + "ISA 103 limit 40 distance 121\nISA 104 limit 70 distance 552\n"));
        assertTrue(out[0], out[0].contains("ISAPoint{"));
        assertEquals("", out[1]);
    }

    @Test
    public void namesAddsStreetNames() throws Exception {
        // names is given before near, and its effect shows in that later listing.
        String out = session("names", "near 57.70005 11.9010")[0];
        assertTrue(out, out.startsWith("ISA 101 limit 50 distance 6 Storgatan\n"));
    }

    @Test
    public void convPrintsSweref99TmMetres() throws Exception {
        // Reference value from an independent SWEREF 99 TM (Krueger series) computation: 315270.14, 6399536.78.
        assertTrue(session("conv 57.7 11.9")[0].startsWith("ISAPoint{x=315270, y=6399537}\n"));
    }

    @Test
    public void boxCountsTheSegmentsOfThePatch() throws Exception {
        // The 2000 m square with this bottom-left corner holds segments 101-104 of the data file, not 105.
        assertTrue(session("box 314270 6398537 2000")[0].startsWith("4 segments\n"));
    }

    @Test
    public void urlSwitchesServer() throws Exception {
        // Nothing answers at the first URL, so the first ver fails on standard error; switching
        // back lets the second ver succeed.
        String[] out = session("url http://127.0.0.1:1/isa", "ver", "url " + server.url(), "ver");
        assertTrue(out[1], out[1].contains("Connection refused"));
        assertTrue(out[0], out[0].startsWith("DataVersion{version=3"));
    }

    @Test
    public void quitEndsTheSession() throws Exception {
        // Empty output shows that the ver after quit never runs.
        assertEquals("", session("quit", "ver")[0]);
    }

    @Test
    public void unknownCommandPrintsQuestionMarks() throws Exception {
        assertEquals("???\n", session("foo")[0]);
    }
}
