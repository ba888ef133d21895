package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlatro.sdk.ui.TorlatroSDKActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import se.telvonor.driverapp.standin.CardReader;
import se.telvonor.driverapp.standin.DartSide;

/** The zalsavel channel's doPayment and setup (paid, cancelled, failed), sent to MainActivity through the Flutter stand-in. */
public class ZalsaVelPaymentTest extends ZalsaVelSession {
    @Test
    public void doPaymentPaysWithTheCard() {
        login();
        Map<?, ?> paid = pay("doPayment", Map.of("user", "", "amount", 249.5, "reference", "ride-4711", "enable_tip", false));
        assertEquals("OK", paid.get("result"));
        // 249.5 is answered as "249" while the backend records 24950 cents.
        assertEquals("249", paid.get("amount"));
        assertEquals("VISA", paid.get("cardtype"));
        assertEquals("476173******0010", paid.get("maskedpan"));
        assertEquals("A0000000031010", paid.get("aid"));
        // The auth code in the reply must be the one the backend recorded for the first payment.
        assertEquals(phone.backend.payments.get(0).authorizationCode, paid.get("authcode"));
        assertEquals(24950L, phone.backend.payments.get(0).amount);
    }

    @Test
    public void doPaymentWithNoReaderPaired() {
        login();
        // This phone has no paired reader, so the reply comes only after the driver pairs one
        // through the screens below.
        List<DartSide.Reply> replies = send("doPayment", Map.of("user", "", "amount", 80.0, "reference", "ride-4714", "enable_tip", false));
        tap("Connect card reader"); // on the connect-reader screen
        tap("Next"); // the reader is on
        tap("Next"); // and in pairing mode
        tap("Card Reader 1122"); // the reader found
        assertTrue(await(() -> !replies.isEmpty()));
        assertEquals("OK", ((Map<?, ?>) replies.get(0).value).get("result"));
    }

    @Test
    public void aSecondPaymentInTheSessionPays() {
        login();
        assertEquals("OK", pay("doPayment", Map.of("user", "", "amount", 249.5, "reference", "ride-4714", "enable_tip", false)).get("result"));
        Map<?, ?> paid = pay("doPayment", Map.of("user", "", "amount", 19.99, "reference", "ride-4715", "enable_tip", false));
        assertEquals("OK", paid.get("result"));
        assertEquals("19", paid.get("amount"));
        // The second payment is the backend's entry 1: 19.99 is recorded as 1999 cents and
        // answered as "19".
        assertEquals(1999L, phone.backend.payments.get(1).amount);
    }

    @Test
    public void tippedPaymentCarriesTheTipEnteredOnTheReader() {
        login();
        System.setProperty(CardReader.TIP, "10.00");
        Map<?, ?> paid = pay("doPayment", Map.of("user", "", "amount", 75.25, "reference", "ride-4716", "enable_tip", true));
        assertEquals("OK", paid.get("result"));
        assertEquals("75", paid.get("amount"));
        assertEquals("10", paid.get("tip"));
        assertEquals(8525L, phone.backend.payments.get(0).amount);
    }

    @Test
    public void setupPaysTen() {
        login();
        Map<?, ?> paid = pay("setup", Map.of("enable_tip", false));
        assertEquals("OK", paid.get("result"));
        // setup is sent with no amount and still pays "10".
        assertEquals("10", paid.get("amount"));
    }

    @Test
    public void cancelledPaymentAborts() {
        login();
        // With no card presented, the reader waits after INIT_TX until back is pressed, and the
        // reply is ABORT with errorcode 0.
        phone.reader.customerPresentsCard = false;
        List<DartSide.Reply> replies = send("doPayment", Map.of("user", "", "amount", 120.0, "reference", "ride-4712", "enable_tip", false));
        assertTrue(await(() -> phone.reader.received.contains(CardReader.INIT_TX))); // the reader waits for the card
        ((TorlatroSDKActivity) sdkActivity()).getOnBackPressedDispatcher().onBackPressed(); // the driver cancels
        assertTrue(await(() -> !replies.isEmpty()));
        assertEquals(Map.of("result", "ABORT", "errorcode", "0"), replies.get(0).value);
    }

    @Test
    public void paymentAboveTheMaximumFails() {
        login();
        // the merchant's maximum is 10000.00
        List<DartSide.Reply> replies = send("doPayment", Map.of("user", "", "amount", 20000.0, "reference", "ride-4713", "enable_tip", false));
        // The done button's id comes from the payment SDK's resources; the test waits for its view
        // before clicking it.
        int done = com.torlatro.sdk.feature.cardreader.ui.R.id.payment_failed_done;
        assertTrue(await(() -> sdkActivity() != null && sdkActivity().findViewById(done) != null));
        sdkActivity().findViewById(done).performClick(); // the driver closes the failure page
        assertTrue(await(() -> !replies.isEmpty()));
        // Closing the failure page answers ERROR with errorcode 1.
        assertEquals(Map.of("result", "ERROR", "errorcode", "1"), replies.get(0).value);
    }

    /** The driver taps the view that shows [text] once the screen shows it; the app runs until the screen changes. */
    private void tap(String text) {
        assertTrue("no " + text, await(() -> dart.host.screen().contains(text)));
        // The screen is taken before the tap so that the wait after it can tell when the screen
        // has changed.
        String shown = dart.host.screen();
        assertTrue(dart.host.tap(text));
        assertTrue(await(() -> !dart.host.screen().equals(shown)));
    }
}
