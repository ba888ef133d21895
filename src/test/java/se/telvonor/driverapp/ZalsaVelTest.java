package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.torlatro.sdk.TorlatroSDK;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import se.telvonor.driverapp.standin.ActivityHost;
import se.telvonor.driverapp.standin.Browser;
import se.telvonor.driverapp.standin.ServicesHost;
import se.telvonor.driverapp.standin.SignInService;

/** The zalsavel channel's jobs, called on ZalsaVel as MainActivity calls them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ZalsaVelTest {
    /** Hands the payment's result on to ZalsaVel, as MainActivity does. */
    public static class Host extends FlutterActivity {
        final ZalsaVel zalsavel = new ZalsaVel();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == ZalsaVel.ZALSAVEL_REQUEST_CODE_PAYMENT) zalsavel.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The reply that the job sends to the Dart side. */
    static class Reply implements MethodChannel.Result {
        Object value;

        @Override public void success(Object result) { value = result; }
        @Override public void error(String code, String message, Object details) { value = "error " + code; }
        @Override public void notImplemented() { value = "notImplemented"; }
    }

    private ServicesHost services;
    private Host activity;
    private ActivityHost android;
    private ZalsaVel zalsavel;
    private final Reply reply = new Reply();

    @Before
    public void start() throws Exception {
        services = new ServicesHost();
        new SignInService(services, new SignInService.Merchant());
        Robolectric.setupContentProvider(InitializationProvider.class, "se.telvonor.driverapp.androidx-startup");
        activity = Robolectric.buildActivity(Host.class).setup().get();
        android = new ActivityHost(activity);
        android.installBrowser(new Browser());
        zalsavel = activity.zalsavel;
        zalsavel.Init(activity, activity.getApplicationContext(), activity);
    }

    @After
    public void stop() {
        if (zalsavel.isZalsavelLoggedIn) zalsavel.Logout(activity, reply);
        await(() -> !zalsavel.isZalsavelLoggedIn);
        services.close();
    }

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
        zalsavel.Login(activity, reply);
        assertTrue(await(() -> zalsavel.isZalsavelLoggedIn));
        zalsavel.Logout(activity, reply);
        assertTrue(await(() -> !zalsavel.isZalsavelLoggedIn));
    }

    /** Runs the app (and the stand-ins' answers) until [done] holds, for at most ten seconds. */
    private boolean await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            android.pump();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        android.pump();
        return done.getAsBoolean();
    }
}
