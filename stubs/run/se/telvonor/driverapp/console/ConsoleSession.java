// The console's session (see Console): runs under Robolectric as Android runs the app.
package se.telvonor.driverapp.console;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import se.telvonor.driverapp.MainActivity;
import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.PaymentApp;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    static final long REPLY_WAIT_MS = Long.getLong("console.wait", 20000);

    @Test
    public void session() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        PaymentApp paymentApp = new PaymentApp("5213580000002504", 0);
        dart.host.install(PaymentApp.PACKAGE, paymentApp::answer);
        System.out.println("ready: CHANNEL METHOD {json arguments}, e.g. link2500 doPayment {\"amount\": 100.0}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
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
            AtomicInteger replies = new AtomicInteger();
            dart.send(parts[0], parts[1], arguments, reply -> {
                replies.incrementAndGet();
                System.out.println(call + ": " + reply);
            });
            if (!dart.waitFor(() -> replies.get() > 0, REPLY_WAIT_MS)) System.out.println(call + ": no reply yet");
        }
        dart.host.pump();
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
