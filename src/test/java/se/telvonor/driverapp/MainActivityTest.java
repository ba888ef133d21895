package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.PaymentApp;

/** The app as Flutter reaches it: the link2500 and tph channels, and calls that no handler knows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DartSide dart;
    private PaymentApp paymentApp;

    @Before
    public void start() {
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        paymentApp = new PaymentApp("5213580000002504", 5);
        dart.host.install(PaymentApp.PACKAGE, paymentApp::answer);
    }

    private Map<?, ?> link2500(String method, Map<String, ?> arguments) {
        DartSide.Reply reply = dart.call("link2500", method, arguments, 5000);
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void link2500PaymentIsAnsweredByThePaymentApp() {
        Map<?, ?> reply = link2500("doPayment", Map.of("user", "", "amount", 120.0, "reference", "trip-7"));
        assertEquals("OK", reply.get("result"));
        assertEquals("125", reply.get("amount"));
        assertEquals("5", reply.get("tip"));
        assertEquals("521358******2504", reply.get("maskedpan"));
    }

    @Test
    public void link2500SimulatedPaymentNeedsNoPaymentApp() {
        dart.host.install(PaymentApp.PACKAGE, request -> { throw new AssertionError("the payment app was reached"); });
        Map<?, ?> reply = link2500("doPayment", Map.of("user", "", "amount", -9354.0, "reference", ""));
        assertEquals("OK", reply.get("result"));
        assertEquals("521358******2504", reply.get("maskedpan"));
    }

    @Test
    public void link2500RefusedPaymentIsAnError() {
        paymentApp.refuseNext();
        Map<?, ?> reply = link2500("doPayment", Map.of("user", "", "amount", 120.0, "reference", "trip-8"));
        assertEquals("ERROR", reply.get("result"));
        assertEquals("-1", reply.get("errorcode"));
    }

    @Test
    public void link2500SwipeGivesTheCardTrack() {
        Map<?, ?> reply = link2500("swipeCard", Map.of("user", ""));
        assertEquals("OK", reply.get("result"));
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
        assertNull(dart.call("tph", "doPayment", Map.of("user", "", "amount", 10.0, "reference", ""), 200));
        assertEquals("notImplemented", dart.call("tph", "refund", Map.of(), 1000).kind);
        assertEquals("notImplemented", dart.call("link2500", "refund", Map.of(), 1000).kind);
        assertEquals("notImplemented", dart.call("eezeepos", "init", Map.of(), 1000).kind);
    }
}
