package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.obdatra.sdk.android.terminal.standin.PedStandIn;
import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.core.auth.User;

import hipsserver.BluetoothPedLink;
import hipsserver.HipsServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.telvonor.driverapp.standin.ActivityHost;
import se.telvonor.driverapp.standin.Browser;
import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.DriversPhone;

/**
 * The driver's way from the start to each screen within three touches, on a phone of 360 by 740 dp drawn with native
 * graphics: the card terminal's settings and update dialog, the card reader's connect-reader, pairing and failed
 * payment screens. On each, every control and text that shows must have a size and lie on the screen, and each touch
 * goes to the window as a finger's press and release at the middle of the text, so a view over it takes it instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreensWalkTest {
    static final String TERMINAL = "00:11:22:33:44:66";
    DartSide dart;

    @Test
    public void everyScreenWithinThreeTouchesIsUsable() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothPedLink terminal = DriversPhone.terminalPaired(TERMINAL, new PedStandIn());
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        DriversPhone phone = DriversPhone.cardReaderReady(RuntimeEnvironment.getApplication(), false); // the card reader is on, not paired
        bonded.addAll(adapter.getBondedDevices());
        shadowOf(adapter).setBondedDevices(bonded);
        HipsServer server = new HipsServer();
        System.setProperty("hips.baseUrl", server.baseUrl());
        DriversPhone.terminalChosenAndActivated(server, TERMINAL);
        Robolectric.setupContentProvider(InitializationProvider.class, "se.telvonor.driverapp.androidx-startup");
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        dart.host.installBrowser(new Browser());

        send("hips", "init", Map.of());
        send("hips", "setup", Map.of());
        touch("Check updates", "Terminal up to date");
        touch("Done", "Check updates");
        dart.host.back();

        assertEquals("success", dart.call("zalsavel", "init", Map.of(), 5000).kind);
        send("zalsavel", "login", Map.of());
        assertTrue(dart.waitFor(() -> TorlatroSDK.Companion.getInstance().getAuthState().getValue() instanceof User.AuthState.LoggedIn, 20000));
        List<DartSide.Reply> paid = send("zalsavel", "doPayment", Map.of("user", "", "amount", 80.0, "reference", "trip-1", "enable_tip", false));
        touch("Connect card reader", "PairSetupFragment");
        touch("Next", "Press and hold");
        touch("Next", "ScanningFragment");
        touch("Card Reader 1122", "MainActivity");
        assertEquals("OK", ((Map<?, ?>) paid.get(0).value).get("result"));
        List<DartSide.Reply> failed = send("zalsavel", "doPayment", Map.of("user", "", "amount", 20000.0, "reference", "trip-2", "enable_tip", false));
        touch("Done", "MainActivity");
        assertEquals("ERROR", ((Map<?, ?>) failed.get(0).value).get("result"));
        server.close();
        terminal.close();
        phone.close();
    }

    private List<DartSide.Reply> send(String channel, String method, Map<String, ?> arguments) {
        List<DartSide.Reply> replies = new CopyOnWriteArrayList<>();
        dart.send(channel, method, arguments, replies::add);
        return replies;
    }

    /** The driver touches the middle of [text] once it shows; the screen that comes shows [next]. */
    private void touch(String text, String next) {
        assertTrue("no " + text + " on " + dart.host.screen(), dart.waitFor(() -> find(text) != null, 20000));
        TextView shown = find(text);
        String before = dart.host.screen();
        usable(shown.getRootView());
        int[] at = new int[2];
        shown.getLocationInWindow(at);
        float x = at[0] + shown.getWidth() / 2f, y = at[1] + shown.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            shown.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        assertTrue("the touch on " + text + " did not reach it: " + dart.host.screen(),
                dart.waitFor(() -> !dart.host.screen().equals(before) && shows(next), 20000));
    }

    private boolean shows(String next) {
        return next.equals("MainActivity") ? dart.host.screen().startsWith(next) : dart.host.screen().contains(next);
    }

    /** The text view that shows [text] in the window on top (its dialog, if one shows). */
    private TextView find(String text) {
        List<View> windows = ActivityHost.windows(dart.host.top());
        for (View view : views(windows.get(windows.size() - 1), new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    /** Fails where a control or a text that shows in [window] has no size or lies off the screen (and can't scroll there). */
    private static void usable(View window) {
        for (View view : views(window, new ArrayList<>())) {
            boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
            if (!text && !view.isClickable()) continue;
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String place = view + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight();
            if (view.getWidth() == 0 || view.getHeight() == 0) fail("0 px: " + place);
            if (scrolls(view)) continue;
            if (at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > window.getWidth() || at[1] + view.getHeight() > window.getHeight()) {
                fail("off the screen: " + place);
            }
        }
    }

    private static boolean scrolls(View view) {
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ScrollView || p instanceof NestedScrollView || p instanceof RecyclerView || p instanceof AbsListView) return true;
        }
        return false;
    }

    /** The views that show in [view]'s tree. */
    private static List<View> views(View view, List<View> shown) {
        if (!view.isShown()) return shown;
        shown.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), shown);
        }
        return shown;
    }
}
