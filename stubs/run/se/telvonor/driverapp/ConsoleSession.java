// The console's session (see Console): runs under Robolectric as Android runs the app.
package se.telvonor.driverapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.startup.InitializationProvider;

import com.obdatra.sdk.android.terminal.standin.PedStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import hipsserver.HipsServer;
import isaserver.IsaServer;
import se.telvonor.driverapp.standin.Browser;
import se.telvonor.driverapp.standin.CardReader;
import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.DriversPhone;
import se.telvonor.driverapp.standin.PaymentApp;
import se.telvonor.driverapp.standin.ShiftServer;
import se.telvonor.driverapp.standin.TaximeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    static final String TAXIMETER = "00:11:22:33:44:55";
    static final String TERMINAL = "00:11:22:33:44:66";
    static final long REPLY_WAIT_MS = Long.getLong("console.wait", 20000);

    @Test
    public void session() throws Exception {
        // The devices and services that the parts reach, as the driver's phone finds them.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TaximeterStandIn.Companion.attach(TAXIMETER);
        DriversPhone.terminalPaired(TERMINAL, new PedStandIn());
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        // The card reader, paired before (-Dconsole.noReader=true: switched on nearby, not paired); its sign-in and payment
        // backend; what the driver has granted and switched on.
        DriversPhone.cardReaderReady(RuntimeEnvironment.getApplication(), !Boolean.getBoolean("console.noReader"));
        bonded.addAll(adapter.getBondedDevices());
        bonded.add(adapter.getRemoteDevice(TAXIMETER));
        shadowOf(adapter).setBondedDevices(bonded);
        HipsServer hipsServer = new HipsServer();
        System.setProperty("hips.baseUrl", hipsServer.baseUrl());
        hipsServer.offer(Paths.get(HipsServer.PARAMETER_FILE));
        DriversPhone.terminalChosenAndActivated(hipsServer, TERMINAL);
        ShiftServer shiftServer = new ShiftServer("console-key");
        IsaServer isaServer = new IsaServer(Integer.getInteger("isa.port", 0), Paths.get(IsaServer.DATA_FILE));

        // Android starts the app's content providers before its activity (androidx.startup: WorkManager, lifecycle).
        Robolectric.setupContentProvider(InitializationProvider.class, "se.telvonor.driverapp.androidx-startup");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        dart.host.installBrowser(new Browser());
        PaymentApp paymentApp = new PaymentApp("5213580000002504", 0);
        dart.host.install(PaymentApp.PACKAGE, paymentApp::answer);
        System.out.println("taximeter at " + TAXIMETER + ", card terminal at " + TERMINAL + ", speed-limit server at "
                + isaServer.url());
        System.out.println("ready: CHANNEL METHOD {json arguments}, e.g. link2500 doPayment {\"amount\": 100.0}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        AtomicInteger answered = new AtomicInteger(); // the replies to every call so far
        String shown = dart.host.screen();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            // The driver's finger on the screen on top: the app runs until a reply comes or the screen changes.
            if (line.equals("back") || parts[0].equals("tap")) {
                String text = line.substring(parts[0].length()).trim();
                // A screen can come up after a loading step: a tap first waits for the text to show.
                if (!line.equals("back") && dart.waitFor(() -> dart.host.screen().contains(text), REPLY_WAIT_MS)) {
                    shown = printScreen(dart, shown);
                }
                String before = shown;
                int replied = answered.get();
                if (line.equals("back")) dart.host.back();
                else if (!dart.host.tap(text)) {
                    System.out.println("tap: no view shows \"" + text + "\"");
                    continue;
                }
                dart.waitFor(() -> answered.get() > replied || !dart.host.screen().equals(before), REPLY_WAIT_MS);
                shown = printScreen(dart, shown);
                continue;
            }
            if (parts.length < 2) {
                System.out.println("usage: CHANNEL METHOD {json arguments}");
                continue;
            }
            Object arguments;
            try {
                arguments = parts.length == 3 ? toJava(new JSONObject(parts[2])) : new HashMap<String, Object>();
            } catch (JSONException e) {
                System.out.println("bad arguments: " + e.getMessage());
                continue;
            }
            String call = parts[0] + " " + parts[1];
            int logged = ShadowLog.getLogsForTag("DartExecutor").size();
            AtomicInteger replies = new AtomicInteger();
            dart.send(parts[0], parts[1], arguments, reply -> {
                replies.incrementAndGet();
                answered.incrementAndGet();
                System.out.println(call + ": " + reply);
            });
            if (!dart.waitFor(() -> replies.get() > 0, REPLY_WAIT_MS)) System.out.println(call + ": no reply yet");
            // What the engine logs when a handler throws (a checked exception gets an empty reply: notImplemented).
            ShadowLog.getLogsForTag("DartExecutor").stream().skip(logged).forEach(l -> System.out.println(call + ": " + l.throwable));
            ConsoleShiftServerKt.pointAtShiftServer(activity.digitaxTaximeter, shiftServer, "console-key");
            shown = printScreen(dart, shown);
        }
        dart.host.pump();
    }

    /** Prints the screen on top where it is not the one shown before; gives back the one shown now. */
    static String printScreen(DartSide dart, String shown) {
        String screen = dart.host.screen();
        if (!screen.equals(shown)) System.out.println("screen: " + screen);
        return screen;
    }

    // JSON as Flutter's standard codec hands it to Java: maps, lists, Integer/Long, Double, String, Boolean.
    static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        return json;
    }
}
