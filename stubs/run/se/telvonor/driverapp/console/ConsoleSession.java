// The console's session (see Console): runs under Robolectric as Android runs the app.
package se.telvonor.driverapp.console;

import android.app.Activity;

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

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import se.telvonor.driverapp.MainActivity;
import se.telvonor.driverapp.standin.ActivityHost;
import se.telvonor.driverapp.standin.PaymentApp;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    static final long REPLY_WAIT_MS = Long.getLong("console.wait", 20000);

    @Test
    public void session() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityHost host = new ActivityHost(activity);
        PaymentApp paymentApp = new PaymentApp("5213580000002504", 0);
        host.install(PaymentApp.PACKAGE, paymentApp::answer);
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
            AtomicInteger replies = new AtomicInteger();
            activity.getFlutterEngine().getDartExecutor().send("driverapp.flutter.io/" + parts[0],
                    new MethodCall(parts[1], arguments), printing(parts[0] + " " + parts[1], replies));
            long end = System.currentTimeMillis() + REPLY_WAIT_MS;
            do {
                host.pump();
                if (replies.get() == 0) Thread.sleep(20);
            } while (replies.get() == 0 && System.currentTimeMillis() < end);
            if (replies.get() == 0) System.out.println(parts[0] + " " + parts[1] + ": no reply yet");
        }
        host.pump();
    }

    static MethodChannel.Result printing(String call, AtomicInteger replies) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.incrementAndGet();
                System.out.println(call + ": success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.incrementAndGet();
                System.out.println(call + ": error " + errorCode + " " + errorMessage + (errorDetails == null ? "" : " " + errorDetails));
            }

            @Override
            public void notImplemented() {
                replies.incrementAndGet();
                System.out.println(call + ": notImplemented");
            }
        };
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
