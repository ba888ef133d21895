package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.ui.TorlatroSDKActivity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import se.telvonor.driverapp.standin.ActivityHost;
import se.telvonor.driverapp.standin.AndroidKeyStoreStandIn;
import se.telvonor.driverapp.standin.Browser;
import se.telvonor.driverapp.standin.CardReader;
import se.telvonor.driverapp.standin.PaymentBackend;
import se.telvonor.driverapp.standin.ServicesHost;
import se.telvonor.driverapp.standin.SignInService;

/** A session of the zalsavel channel: ZalsaVel as MainActivity holds it, Init done, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class ZalsaVelSession {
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

    private static Application sdkApplication;
    protected ServicesHost services;
    protected PaymentBackend backend;
    protected CardReader reader;
    protected Host activity;
    protected ActivityHost android;
    protected ZalsaVel zalsavel;
    protected final Reply reply = new Reply();

    @Before
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        services = new ServicesHost();
        backend = new PaymentBackend(services, new SignInService(services, new SignInService.Merchant()));
        // The SDK is configured once in a process (a second configure is ignored), with the application of the first
        // Init; what the driver has granted and switched on (Wi-Fi, location) holds on it as on this test's, and the
        // reader was paired with it before.
        Application app = RuntimeEnvironment.getApplication();
        if (sdkApplication == null) sdkApplication = app;
        for (Application phone : new LinkedHashSet<>(List.of(app, sdkApplication))) {
            ConnectivityManager network = phone.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
            shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
            shadowOf((LocationManager) phone.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        }
        reader = new CardReader(new CardReader.Card("4761739001010010", "A0000000031010", "VISA CREDIT", "TEST/CARDHOLDER"));
        reader.pairWith(sdkApplication);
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
        reader.close();
        services.close();
    }

    protected void login() {
        zalsavel.Login(activity, reply);
        assertTrue(await(() -> zalsavel.isZalsavelLoggedIn));
    }

    protected Activity sdkActivity() {
        for (Activity a : android.activities()) if (a instanceof TorlatroSDKActivity) return a;
        return null;
    }

    /** Runs the app (and the stand-ins' answers) until [done] holds, for at most twenty seconds. */
    protected boolean await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            android.pump();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the main thread's clock keeps pace
        }
        android.pump();
        return done.getAsBoolean();
    }
}
