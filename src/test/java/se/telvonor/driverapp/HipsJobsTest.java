package se.telvonor.driverapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;


import com.obdatra.sdk.android.terminal.standin.PedStandIn;
import com.obdatra.sdk.core.internal.result.HipsUiParamsUpdate;
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import hipsserver.BluetoothPedLink;
import hipsserver.HipsServer;
import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.DriversPhone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The hips channel's jobs sent to MainActivity through the Flutter stand-in, with the SDK's screens
 * run by the activity host under Robolectric, the terminal stand-in on a bonded Bluetooth device and
 * the server replacement on 127.0.0.1; each screen's result goes back through MainActivity.onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class HipsJobsTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static HipsServer server;
    PedStandIn ped;
    BluetoothPedLink link;
    MainActivity main;
    DartSide dart;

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
        server.funds.clear();
        ped = new PedStandIn();
        link = DriversPhone.terminalPaired(ADDRESS, ped);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(main);
        assertTrue(send("init", Map.of()).isEmpty());
    }

    @After
    public void tearDown() {
        link.close();
    }

    /** Lets the app run until the condition holds (120 s at most: an update with a file pauses 26 s in the SDK, longer on a loaded machine). */
    void runUntil(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", dart.waitFor(condition, 120_000));
    }

    /** The SDK screen the app started last and runs now, or null. */
    HipsUiMainActivity screen() {
        HipsUiMainActivity top = null;
        for (Activity a : dart.host.activities()) {
            if (a instanceof HipsUiMainActivity) top = (HipsUiMainActivity) a;
        }
        return top;
    }

    /** Sends a payment of a zero total and waits until its screen, after the pre-check, waits on its keypad. */
    List<DartSide.Reply> payWithKeypad(String reference) {
        List<DartSide.Reply> replies = send("doPayment", Map.of("user", "", "amount", 0.0, "reference", reference));
        runUntil(() -> screen() != null && ShadowLog.getLogsForTag("RxMiuraPreCheck").stream().anyMatch(l -> l.msg.startsWith("startPreCheck completed")));
        return replies;
    }

    /** Sends a hips call that answers nothing of its own; the replies it gets are collected. */
    List<DartSide.Reply> send(String method, Map<String, ?> arguments) {
        List<DartSide.Reply> replies = new CopyOnWriteArrayList<>();
        dart.send("hips", method, arguments, replies::add);
        return replies;
    }

    Map<?, ?> pay(double amount, String reference) {
        DartSide.Reply reply = dart.call("hips", "doPayment", Map.of("user", "", "amount", amount, "reference", reference), 60_000);
        assertNotNull("no reply", reply);
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void approvedPayment() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        Map<?, ?> reply = pay(19.99, "ride-1");
        assertEquals("OK", reply.get("result"));
        assertEquals("19", reply.get("amount"));
        // The card is charged 1999 öre, not one less.
        assertEquals((Integer) (server.defaultFunds - 1999), server.funds.get("0119"));
        assertEquals("0", reply.get("tip"));
        assertEquals("A0000000031010", reply.get("aid"));
        assertEquals("•••• •••• •••• 0119", reply.get("maskedpan"));
        assertEquals("VISA CREDIT", reply.get("application"));
    }

    @Test
    public void declinedPayment() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        server.funds.put("0119", 5000);
        Map<?, ?> reply = pay(80.0, "ride-2");
        assertEquals("DENIED", reply.get("result"));
        assertEquals("80", reply.get("amount"));
        assertEquals((Integer) 5000, server.funds.get("0119"));
    }

    @Test
    public void cancelledPayment() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        ped.cardholderCancels = true;
        Map<?, ?> reply = pay(42.0, "ride-3");
        assertEquals("ERROR", reply.get("result"));
        // the terminal management server's wording of a cardholder's cancel
        assertEquals("Cancelled", reply.get("info"));
    }

    @Test
    public void aSecondPaymentsCardIsReportedToItAlone() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        assertEquals("OK", pay(10.0, "ride-7").get("result"));
        int before = cardReports();
        assertEquals("OK", pay(12.0, "ride-8").get("result"));
        // The terminal reports the card once; the first payment's card-status handler no longer takes it.
        assertEquals(before + 1, cardReports());
    }

    @Test
    public void initBuildsTheSdkAndRegistersTheCallback() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        // Waiting on its keypad the terminal is disconnected, so ending the screen leaves no transaction open on it.
        List<DartSide.Reply> replies = payWithKeypad("ride-4");
        // A screen that ends without a result (back pressed) is told to the callback as a cancel.
        screen().finish();
        runUntil(() -> !replies.isEmpty());
        Map<?, ?> reply = (Map<?, ?>) replies.get(0).value;
        assertEquals("ERROR", reply.get("result"));
        assertEquals(main.getString(R.string.hips_sdk_ui_transaction_cancelled), reply.get("info"));
    }

    @Test
    public void aPaymentOfNothingTypedIsNotStarted() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        List<DartSide.Reply> replies = payWithKeypad("ride-5");
        int before = ShadowLog.getLogsForTag("RxMiuraPaymentFlow").size();
        // The driver presses the payment button without typing an amount: the terminal runs no payment.
        screen().findViewById(R.id.hipsSdkPaymentBtn).performClick();
        dart.waitFor(() -> ShadowLog.getLogsForTag("RxMiuraPaymentFlow").size() > before, 5_000);
        assertEquals(before, ShadowLog.getLogsForTag("RxMiuraPaymentFlow").size());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void setupOpensTheSettingsScreenOnTheTerminal() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        assertTrue(send("setup", Map.of()).isEmpty());
        // The settings screen is started plainly (nothing waits for its result) and shows on top.
        runUntil(() -> screen() != null && text(screen(), R.id.hipsSdkDefaultDeviceSerial).contains("PED-0001"));
        assertEquals(screen(), dart.host.top());
        assertEquals("PED-M010 0001", text(screen(), R.id.hipsSdkDefaultDeviceName));
        assertTrue(text(screen(), R.id.hipsSdkDefaultDeviceBattery).contains("85 %"));
    }

    @Test
    public void updateRunsTheParameterUpdate() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        List<DartSide.Reply> payment = payWithKeypad("unused");
        server.offer(Path.of(HipsServer.PARAMETER_FILE));
        int checksBefore = count("POST /tms/parameters");
        List<DartSide.Reply> replies = send("update", Map.of());
        // The dialog labels its button once the flow has ended: "Done" when up to date, "OK" after an error.
        runUntil(() -> screen() != null && doneButton(screen()) != null && doneButton(screen()).getText().length() > 0);
        HipsUiMainActivity screen = screen();
        assertEquals(screen.getString(R.string.hips_sdk_ui_done), doneButton(screen).getText().toString());
        doneButton(screen).performClick();
        runUntil(() -> !dart.host.activities().contains(screen));
        Object result = shadowOf(screen).getResultIntent().getSerializableExtra(HipsUiMainActivity.RESULT_KEY);
        assertTrue(((HipsUiParamsUpdate.Result.ParamsUpdate) result).getHipsParamsUpdateResult().isSuccessful());
        assertTrue(count("POST /tms/parameters") > checksBefore);
        // The terminal installed the server's configuration file and reports its version; the server holds nothing more.
        assertArrayEquals(Files.readAllBytes(Path.of(HipsServer.PARAMETER_FILE)), ped.files.get("ctls.cfg"));
        assertEquals("2", ped.configuration.get("ctls.cfg"));
        assertTrue(server.pendingFiles.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Hips").stream().anyMatch(l -> l.msg.startsWith("onResult")));
        // As written, the update's result is only logged: neither it nor the pending payment is answered.
        assertTrue(replies.isEmpty());
        assertTrue(payment.isEmpty());
    }

    @Test
    public void updateLoadsTheInjectedKeysIntoTheTerminal() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        ped.keysInjected = false;
        send("update", Map.of());
        runUntil(() -> screen() != null && doneButton(screen()) != null && doneButton(screen()).getText().length() > 0);
        assertEquals(screen().getString(R.string.hips_sdk_ui_done), doneButton(screen()).getText().toString());
        // The key files the server made were uploaded and imported: the terminal reports its keys ready.
        assertTrue(ped.keysInjected);
    }

    @Test
    public void aPaymentIsAnsweredOnce() throws Exception {
        DriversPhone.terminalChosenAndActivated(server, ADDRESS);
        List<DartSide.Reply> replies = send("doPayment", Map.of("user", "", "amount", 19.99, "reference", "ride-6"));
        runUntil(() -> !replies.isEmpty());
        HipsUiMainActivity paid = screen();
        // An update screen left without a result reaches the callback as an error after the payment was answered.
        send("update", Map.of());
        runUntil(() -> screen() != null && screen() != paid);
        HipsUiMainActivity screen = screen();
        screen.finish();
        runUntil(() -> !dart.host.activities().contains(screen));
        dart.waitFor(() -> replies.size() > 1, 2_000);
        assertEquals(1, replies.size());
    }

    static int cardReports() {
        return (int) ShadowLog.getLogsForTag("MiuraEmvTransactionStep").stream().filter(l -> l.msg.contains("isCardPresent")).count();
    }

    static int count(String request) {
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(request::equals).count();
        }
    }

    static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static TextView doneButton(HipsUiMainActivity screen) {
        for (androidx.fragment.app.Fragment host : screen.getSupportFragmentManager().getFragments()) {
            for (androidx.fragment.app.Fragment f : host.getChildFragmentManager().getFragments()) {
                if (f.getView() != null && f.getView().findViewById(R.id.hipsSdkCheckParamsDoneBtn) != null) {
                    return f.getView().findViewById(R.id.hipsSdkCheckParamsDoneBtn);
                }
            }
        }
        return null;
    }
}
