package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.commons.state.StateObserver;
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The zalsavel channel's init, exit, login and logout, sent to MainActivity through the Flutter stand-in. */
public class ZalsaVelTest extends ZalsaVelSession {
    @Test
    public void initConfiguresTheSdk() {
        assertEquals("success { \"result\": \"OK\" }", String.valueOf(init));
        assertTrue(TorlatroSDK.isInitialized());
        assertNotNull(TorlatroSDK.Companion.getInstance().getAuthState().getValue());
    }

    @Test
    public void exitRemovesTheLifecycleObserver() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = process.getObserverCount();
        assertEquals("success { \"exit\": \"done\" }", String.valueOf(dart.call("zalsavel", "exit", Map.of(), 5000)));
        assertEquals(observers - 1, process.getObserverCount());
    }

    @Test
    public void loginSignsInThroughTheBrowser() {
        assertFalse(loggedIn());
        send("login", Map.of());
        assertTrue(await(ZalsaVelSession::loggedIn));
    }

    @Test
    public void aSecondLoginRestoresThePaymentConfigurationWithoutRenewingItsCache() throws Exception {
        PaymentConfigurationManager settings = CardReaderFeature.Configuration.getTransactionsManager().getPaymentSettings();
        // The cache is payment.config in the files directory of the app that the SDK was configured in, in this JVM
        // perhaps an earlier test's: only the manager knows it.
        Field cacheFile = settings.getClass().getDeclaredField("cacheFile");
        cacheFile.setAccessible(true);
        File cache = (File) cacheFile.get(settings);
        AtomicReference<PaymentConfigurationManager.State> state = new AtomicReference<>();
        StateObserver<PaymentConfigurationManager.State> observer = state::set;
        settings.getState().addObserver(observer);
        login();
        assertTrue(await(() -> state.get() instanceof PaymentConfigurationManager.State.HasConfiguration));
        long saved = savedAt(cache);
        send("logout", Map.of());
        assertTrue(await(() -> !loggedIn() && !(state.get() instanceof PaymentConfigurationManager.State.HasConfiguration)));
        login(); // the same driver, within the cache's 12 hours
        assertTrue(await(() -> state.get() instanceof PaymentConfigurationManager.State.HasConfiguration));
        settings.getState().removeObserver(observer);
        assertEquals(saved, savedAt(cache));
    }

    /** The wall time that the payment configuration cache was written at: the long after its format number. */
    private static long savedAt(File cache) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
            in.readInt();
            return in.readLong();
        }
    }

    @Test
    public void logoutSignsOut() {
        login();
        send("logout", Map.of());
        assertTrue(await(() -> !loggedIn()));
    }
}
