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

    private static Application sdkApplication;
    private ServicesHost services;
    private PaymentBackend backend;
    private CardReader reader;
    private Host activity;
    private ActivityHost android;
    private ZalsaVel zalsavel;
    private final Reply reply = new Reply();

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

    private void login() {
        zalsavel.Login(activity, reply);
        assertTrue(await(() -> zalsavel.isZalsavelLoggedIn));
    }

    private Activity sdkActivity() {
        for (Activity a : android.activities()) if (a instanceof TorlatroSDKActivity) return a;
        return null;
    }

    /** Runs the app (and the stand-ins' answers) until [done] holds, for at most twenty seconds. */
    private boolean await(BooleanSupplier done) {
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
