package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.obdatra.sdk.android.terminal.standin.PedStandIn;
import com.obdatra.sdk.core.internal.result.HipsUiParamsUpdate;
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.Map;

import hipsserver.BluetoothPedLink;
import hipsserver.HipsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The hips channel's jobs called on Hips as MainActivity calls them, with the SDK's screens run
 * under Robolectric, the terminal stand-in on a bonded Bluetooth device and the server replacement
 * on 127.0.0.1; each result goes back through cbManager.onActivityResult as MainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class HipsJobsTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static HipsServer server;
    PedStandIn ped;
    BluetoothPedLink link;
    Activity host;
    Hips hips;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new HipsServer();
        System.setProperty("hips.baseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("PED-M010 0001");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        server.funds.clear();
        ped = new PedStandIn();
        ped.card = new PedStandIn.Card("4761739001010119", "2512", "201", "TEST/CARDHOLDER", "VISA CREDIT", "A0000000031010");
        link = new BluetoothPedLink(ped, device);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        hips = new Hips();
        hips.Init(host);
    }

    @After
    public void tearDown() {
        link.close();
    }

    /** The terminal as the settings screen leaves it: chosen as default and activated. */
    void terminalChosenAndActivated() {
        server.confirmActivations = true;
        String token = activateAtServer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("KEY_STORED_DEVICE_ADDRESS", ADDRESS)
                .putString("KEY_STORED_TERMINAL_TOKEN_" + ADDRESS.replace(":", ""), token).commit();
    }

    static String activateAtServer() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "tms/activation").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write("{}".getBytes());
            String body = new String(c.getInputStream().readAllBytes());
            return com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("activation_token").getAsString();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the screen the host started for a result until it finishes, then hands its result back as MainActivity does. */
    interface Condition {
        boolean met();
    }

    /** Lets the main thread and the background work run until the condition holds (60 s at most). */
    static void runUntil(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.met() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.met());
    }

    /** Starts the SDK screen the host asked for a result, as Android would. */
    ActivityController<HipsUiMainActivity> startScreenForResult() {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        assertEquals(Hips.HIPS_REQUEST_CODE_PAYMENT, started.requestCode);
        return Robolectric.buildActivity(HipsUiMainActivity.class, started.intent).setup();
    }

    /** Hands the finished screen's result back as MainActivity.onActivityResult does. */
    void deliverResult(ActivityController<HipsUiMainActivity> screen) throws InterruptedException {
        runUntil(() -> screen.get().isFinishing());
        ShadowActivity shadow = shadowOf(screen.get());
        hips.cbManager.onActivityResult(Hips.HIPS_REQUEST_CODE_PAYMENT, shadow.getResultCode(), shadow.getResultIntent());
    }

    void runStartedScreen() throws InterruptedException {
        deliverResult(startScreenForResult());
    }

    static class Reply implements MethodChannel.Result {
        Map<?, ?> map;
        @Override public void success(Object result) { map = (Map<?, ?>) result; }
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) { throw new AssertionError(errorCode); }
        @Override public void notImplemented() { throw new AssertionError("notImplemented"); }
    }

    Map<?, ?> pay(double amount, String reference) throws InterruptedException {
        Reply reply = new Reply();
        hips.Pay(host, amount, reference, reply);
        runStartedScreen();
        assertNotNull("no reply", reply.map);
        return reply.map;
    }

    @Test
    public void approvedPayment() throws Exception {
        terminalChosenAndActivated();
        Map<?, ?> reply = pay(125.5, "ride-1");
        assertEquals("OK", reply.get("result"));
        assertEquals("125", reply.get("amount"));
        assertEquals("0", reply.get("tip"));
        assertEquals("A0000000031010", reply.get("aid"));
        assertEquals("•••• •••• •••• 0119", reply.get("maskedpan"));
        assertEquals("VISA CREDIT", reply.get("application"));
    }

    @Test
    public void declinedPayment() throws Exception {
        terminalChosenAndActivated();
        server.funds.put("0119", 5000);
        Map<?, ?> reply = pay(80, "ride-2");
        assertEquals("DENIED", reply.get("result"));
        assertEquals("80", reply.get("amount"));
        assertEquals((Integer) 5000, server.funds.get("0119"));
    }

    @Test
    public void cancelledPayment() throws Exception {
        terminalChosenAndActivated();
        ped.cardholderCancels = true;
        Map<?, ?> reply = pay(42, "ride-3");
        assertEquals("ERROR", reply.get("result"));
        // the terminal management server's wording of a cardholder's cancel
        assertEquals("Cancelled", reply.get("info"));
    }

    @Test
    public void initBuildsTheSdkAndRegistersTheCallback() {
        assertNotNull(hips.cbManager);
        Reply reply = new Reply();
        hips.Pay(host, 10, "ride-4", reply);
        // A screen that ends without a result (back pressed) is told to the callback as a cancel.
        hips.cbManager.onActivityResult(Hips.HIPS_REQUEST_CODE_PAYMENT, Activity.RESULT_CANCELED, null);
        assertEquals("ERROR", reply.map.get("result"));
        assertEquals(host.getString(R.string.hips_sdk_ui_transaction_cancelled), reply.map.get("info"));
    }

    @Test
    public void setupOpensTheSettingsScreenOnTheTerminal() throws Exception {
        terminalChosenAndActivated();
        hips.Setup(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        ActivityController<HipsUiMainActivity> screen = Robolectric.buildActivity(HipsUiMainActivity.class, started).setup();
        runUntil(() -> text(screen, R.id.hipsSdkDefaultDeviceSerial).contains("PED-0001"));
        assertEquals("PED-M010 0001", text(screen, R.id.hipsSdkDefaultDeviceName));
        assertTrue(text(screen, R.id.hipsSdkDefaultDeviceBattery).contains("85 %"));
    }

    @Test
    public void updateRunsTheParameterUpdate() throws Exception {
        terminalChosenAndActivated();
        Reply reply = new Reply();
        hips.Pay(host, 0.5, "unused", reply);
        shadowOf(host).getNextStartedActivityForResult();
        int checksBefore = count("POST /tms/parameters");
        hips.Update(host);
        ActivityController<HipsUiMainActivity> screen = startScreenForResult();
        // The dialog labels its button once the flow has ended: "Done" when up to date, "OK" after an error.
        runUntil(() -> doneButton(screen) != null && doneButton(screen).getText().length() > 0);
        assertEquals(screen.get().getString(R.string.hips_sdk_ui_done), doneButton(screen).getText().toString());
        doneButton(screen).performClick();
        deliverResult(screen);
        Object result = shadowOf(screen.get()).getResultIntent().getSerializableExtra(HipsUiMainActivity.RESULT_KEY);
        assertTrue(((HipsUiParamsUpdate.Result.ParamsUpdate) result).getHipsParamsUpdateResult().isSuccessful());
        assertTrue(count("POST /tms/parameters") > checksBefore);
        assertTrue(ShadowLog.getLogsForTag("Hips").stream().anyMatch(l -> l.msg.startsWith("onResult")));
        // As written, the update's result is only logged: the last payment's reply stays unanswered.
        assertNull(reply.map);
    }

    static int count(String request) {
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(request::equals).count();
        }
    }

    static String text(ActivityController<HipsUiMainActivity> screen, int id) {
        TextView view = screen.get().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static TextView doneButton(ActivityController<HipsUiMainActivity> screen) {
        for (androidx.fragment.app.Fragment host : screen.get().getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments()) {
                if (f.getView() != null && f.getView().findViewById(R.id.hipsSdkCheckParamsDoneBtn) != null) {
                    return f.getView().findViewById(R.id.hipsSdkCheckParamsDoneBtn);
                }
            }
        }
        return null;
    }
}
