package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.http.HttpResponseCache;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.PaymentApp;

/** The app as Flutter reaches it: the link2500 and tph channels, calls that no handler knows, and its stop. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is kept, not just the activity, so a test can drive the lifecycle with
     * app.stop().
     */
    private ActivityController<MainActivity> app;
    private DartSide dart;
    private PaymentApp paymentApp;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new DartSide(app.get());
        // The second argument shows up as the tip: a payment of 120 comes back as amount 125 with
        // tip 5.
        paymentApp = new PaymentApp("5213580000002504", 5);
        // Requests the app sends to PaymentApp.PACKAGE are answered in-process by
        // paymentApp.answer. A test may install a different answer for the same package, as the
        // simulated-payment test does.
        dart.host.install(PaymentApp.PACKAGE, paymentApp::answer);
    }

    private Map<?, ?> link2500(String method, Map<String, ?> arguments) {
        // Any reply other than success fails here, so each caller works directly with the answer
        // map.
        DartSide.Reply reply = dart.call("link2500", method, arguments, 5000);
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void link2500PaymentIsAnsweredByThePaymentApp() {
        Map<?, ?> reply = link2500("doPayment", Map.of("user", "", "amount", 120.0, "reference", "trip-7"));
        assertEquals("OK", reply.get("result"));
        // The reported amount includes the tip and is given as a whole-number string: 120 + 5 =
        // 125.
        assertEquals("125", reply.get("amount"));
        assertEquals("5", reply.get("tip"));
        // The masked card number keeps the first six and last four digits of 5213580000002504 and
        // hides the six between.
        assertEquals("521358******2504", reply.get("maskedpan"));
    }

    @Test
    public void link2500SimulatedPaymentNeedsNoPaymentApp() {
        // An answer that throws proves that this negative amount is handled as a simulated
        // payment, without ever reaching the payment app.
        dart.host.install(PaymentApp.PACKAGE, request -> { throw new AssertionError("the payment app was reached"); });
        Map<?, ?> reply = link2500("doPayment", Map.of("user", "", "amount", -9354.0, "reference", ""));
        assertEquals("OK", reply.get("result"));
        assertEquals("521358******2504", reply.get("maskedpan"));
    }

    @Test
    public void link2500RefusedPaymentIsAnError() {
        // refuseNext affects only the next request, which is why the update test can get three OKs
        // first and then one ERROR.
        paymentApp.refuseNext();
        Map<?, ?> reply = link2500("doPayment", Map.of("user", "", "amount", 120.0, "reference", "trip-8"));
        assertEquals("ERROR", reply.get("result"));
        assertEquals("-1", reply.get("errorcode"));
    }

    @Test
    public void link2500SwipeGivesTheCardTrack() {
        Map<?, ?> reply = link2500("swipeCard", Map.of("user", ""));
        assertEquals("OK", reply.get("result"));
        // The swipe result is the card number, an '=' and the rest of the track data, exactly as
        // the payment app gives it.
        assertEquals("5213580000002504=2512101", reply.get("RESULT_EXTRA_CARD_NUMBER"));
    }

    @Test
    public void link2500UpdateAgreementAndSettings() {
        assertEquals("OK", link2500("update", Map.of()).get("result"));
        assertEquals("OK", link2500("agreement", Map.of()).get("result"));
        assertEquals("OK", link2500("settings", Map.of()).get("result"));
        paymentApp.refuseNext();
        assertEquals("ERROR", link2500("update", Map.of()).get("result"));
    }

    @Test
    public void tphHandlersAnswerNothingAndUnknownMethodsAreNotImplemented() {
        // A null from call means no reply came within 200 ms; the tph handler never answers, so
        // the short wait keeps the test fast. An unknown method on a known channel and a channel
        // with no handler both get notImplemented.
        assertNull(dart.call("tph", "doPayment", Map.of("user", "", "amount", 10.0, "reference", ""), 200));
        assertEquals("notImplemented", dart.call("tph", "refund", Map.of(), 1000).kind);
        assertEquals("notImplemented", dart.call("link2500", "refund", Map.of(), 1000).kind);
        assertEquals("notImplemented", dart.call("eezeepos", "init", Map.of(), 1000).kind);
    }

    @Test
    public void digitaxCrcBeforeConnectIsAnswered() {
        // String.valueOf of the reply joins its kind and value. Before any connect, the crc answer
        // has zero counters and empty strings.
        assertEquals("success { \"crcTar\":0,\"crcPld\":0,\"regno\":\"\",\"txmptype\":\"\" }",
                String.valueOf(dart.call("digitax", "crc", Map.of(), 2000)));
    }

    /** No stand-in: the framework's own cache (Robolectric's shadow of it keeps nothing and flushes nothing). */
    @Implements(HttpResponseCache.class)
    public static class FrameworkHttpResponseCache {}

    @Test
    @Config(shadows = FrameworkHttpResponseCache.class)
    public void stoppingFlushesTheHttpCache() throws Exception {
        Class.forName("com.android.okhttp.OkHttpClient"); // the cache's own HTTP stack; a device has loaded it already
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // max-age=60 makes the answer cacheable, so the second request is served from the
            // cache instead of the server.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            // The declared length of 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        Path dir = Files.createTempDirectory("http-cache");
        // 1 << 20 caps the cache at 1,048,576 bytes, far more than the single small answer needs.
        HttpResponseCache cache = HttpResponseCache.install(dir.toFile(), 1 << 20);
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/tariffs");
            for (int i = 0; i < 2; i++) { // the second answer comes from the cache: a READ line, buffered until a flush
                try (InputStream in = url.openStream()) { in.readAllBytes(); }
            }
            // Before the stop, the cache hit's READ line is still buffered and has not reached the
            // journal file.
            assertFalse(Files.readString(dir.resolve("journal")).contains("READ"));
            // The READ line shows up only after the activity's stop, so the journal is flushed
            // during the stop lifecycle.
            app.stop();
            assertTrue(Files.readString(dir.resolve("journal")).contains("READ"));
        } finally {
            // Deleting the cache and stopping the server in finally cleans up the temporary
            // directory and the port even when an assertion fails.
            cache.delete();
            server.stop(0);
        }
    }
}
