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

/** The zalsavel channel's init, exit, login and logout, called on ZalsaVel as MainActivity calls them. */
public class ZalsaVelTest extends ZalsaVelSession {
    @Test
    public void initConfiguresTheSdk() {
        assertTrue(TorlatroSDK.isInitialized());
        assertNotNull(TorlatroSDK.Companion.getInstance().getAuthState().getValue());
    }

    @Test
    public void exitRemovesTheLifecycleObserver() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = process.getObserverCount();
        zalsavel.Exit();
        assertEquals(observers - 1, process.getObserverCount());
    }

    @Test
    public void loginSignsInThroughTheBrowser() {
        assertFalse(zalsavel.isZalsavelLoggedIn);
        zalsavel.Login(activity, reply);
        assertTrue(await(() -> zalsavel.isZalsavelLoggedIn));
    }

    @Test
    public void logoutSignsOut() {
        login();
        zalsavel.Logout(activity, reply);
        assertTrue(await(() -> !zalsavel.isZalsavelLoggedIn));
    }
}
