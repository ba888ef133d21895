package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.core.auth.User;
import com.torlatro.sdk.ui.TorlatroSDKActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import se.telvonor.driverapp.standin.Browser;
import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.DriversPhone;

/** A session of the zalsavel channel: MainActivity started, its init called, against the driver's phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ZalsaVelSession {
    protected DriversPhone phone;
    protected MainActivity main;
    protected DartSide dart;
    protected DartSide.Reply init;
    @Rule public final TestName test = new TestName();

    @Before
    public void start() throws Exception {
        // A test named ...WithNoReaderPaired starts on a phone that has not paired the card reader (switched on nearby).
        phone = DriversPhone.cardReaderReady(RuntimeEnvironment.getApplication(), !test.getMethodName().endsWith("WithNoReaderPaired"));
        // Android starts the app's content providers before its activity (androidx.startup: WorkManager, lifecycle).
        Robolectric.setupContentProvider(InitializationProvider.class, "se.telvonor.driverapp.androidx-startup");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(main);
        dart.host.installBrowser(new Browser());
        init = dart.call("zalsavel", "init", Map.of(), 5000);
    }

    @After
    public void stop() {
        if (loggedIn()) send("logout", Map.of());
        await(() -> !loggedIn());
        phone.close();
    }

    /** Sends a zalsavel call; the replies it gets are collected. */
    protected List<DartSide.Reply> send(String method, Map<String, ?> arguments) {
        List<DartSide.Reply> replies = new CopyOnWriteArrayList<>();
        dart.send("zalsavel", method, arguments, replies::add);
        return replies;
    }

    /** Sends a payment call and gives the map of its reply. */
    protected Map<?, ?> pay(String method, Map<String, ?> arguments) {
        List<DartSide.Reply> replies = send(method, arguments);
        assertTrue("no reply", await(() -> !replies.isEmpty()));
        assertEquals("success", replies.get(0).kind);
        return (Map<?, ?>) replies.get(0).value;
    }

    protected static boolean loggedIn() {
        return TorlatroSDK.Companion.getInstance().getAuthState().getValue() instanceof User.AuthState.LoggedIn;
    }

    protected void login() {
        send("login", Map.of());
        assertTrue(await(ZalsaVelSession::loggedIn));
    }

    protected Activity sdkActivity() {
        for (Activity a : dart.host.activities()) if (a instanceof TorlatroSDKActivity) return a;
        return null;
    }

    /** Runs the app (and the stand-ins' answers) until [done] holds, for at most twenty seconds. */
    protected boolean await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !dart.waitFor(done, 50); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the main thread's clock keeps pace
        }
        return done.getAsBoolean();
    }
}
