package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.torlatro.sdk.TorlatroSDK;

import java.util.Map;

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
    public void logoutSignsOut() {
        login();
        send("logout", Map.of());
        assertTrue(await(() -> !loggedIn()));
    }
}
