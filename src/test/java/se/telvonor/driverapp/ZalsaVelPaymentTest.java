package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.ui.TorlatroSDKActivity;

import java.util.Map;

import org.junit.Test;

import se.telvonor.driverapp.standin.CardReader;

/** The zalsavel channel's doPayment and setup (paid, cancelled, failed), called on ZalsaVel as MainActivity calls them. */
public class ZalsaVelPaymentTest extends ZalsaVelSession {
    @Test
    public void doPaymentPaysWithTheCard() {
        login();
        zalsavel.Pay(activity, 249.5, "ride-4711", reply, false);
        assertTrue(await(() -> reply.value != null));
        Map<?, ?> paid = (Map<?, ?>) reply.value;
        assertEquals("OK", paid.get("result"));
        assertEquals("249", paid.get("amount"));
        assertEquals("VISA", paid.get("cardtype"));
        assertEquals("476173******0010", paid.get("maskedpan"));
        assertEquals("A0000000031010", paid.get("aid"));
        assertEquals(backend.payments.get(0).authorizationCode, paid.get("authcode"));
        assertEquals(24950L, backend.payments.get(0).amount);
    }

    @Test
    public void setupPaysTen() {
        login();
        zalsavel.Pay(activity, 10.0, "", reply, false); // as MainActivity's "setup" calls it
        assertTrue(await(() -> reply.value != null));
        assertEquals("OK", ((Map<?, ?>) reply.value).get("result"));
        assertEquals("10", ((Map<?, ?>) reply.value).get("amount"));
    }

    @Test
    public void cancelledPaymentAborts() {
        login();
        reader.customerPresentsCard = false;
        zalsavel.Pay(activity, 120.0, "ride-4712", reply, false);
        assertTrue(await(() -> reader.received.contains(CardReader.INIT_TX))); // the reader waits for the card
        ((TorlatroSDKActivity) sdkActivity()).getOnBackPressedDispatcher().onBackPressed(); // the driver cancels
        assertTrue(await(() -> reply.value != null));
        assertEquals(Map.of("result", "ABORT", "errorcode", "0"), reply.value);
    }

    @Test
    public void paymentAboveTheMaximumFails() {
        login();
        zalsavel.Pay(activity, 20000.0, "ride-4713", reply, false); // the merchant's maximum is 10000.00
        int done = com.torlatro.sdk.feature.cardreader.ui.R.id.payment_failed_done;
        assertTrue(await(() -> sdkActivity() != null && sdkActivity().findViewById(done) != null));
        sdkActivity().findViewById(done).performClick(); // the driver closes the failure page
        assertTrue(await(() -> reply.value != null));
        assertEquals(Map.of("result", "ERROR", "errorcode", "1"), reply.value);
    }
}
