package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.commons.state.StateObserver;
import com.torlatro.sdk.core.auth.User;
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState;
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature;
import com.torlatro.sdk.ui.TorlatroSDKActivity;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.OrderWith;
import org.junit.runner.RunWith;
import org.junit.runner.manipulation.Ordering;
import org.junit.runner.manipulation.Sorter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import se.telvonor.driverapp.standin.Browser;
import se.telvonor.driverapp.standin.DartSide;
import se.telvonor.driverapp.standin.DriversPhone;

/**
 * A session of the zalsavel channel: MainActivity started, its init called, against the driver's phone stand-in. A test
 * named ...WithNoReaderPaired starts on a phone that has paired no card reader (it is switched on nearby) and runs first,
 * as the app's first start: the SDK, configured once in the JVM, keeps the readers of the tests before it, and
 * Robolectric's next start drops the SDK's Bluetooth receiver, so a discovery reaches it in the first test only.
 */
@RunWith(RobolectricTestRunner.class)
@OrderWith(ZalsaVelSession.NoReaderPairedFirst.class)
public abstract class ZalsaVelSession {
    static final String NO_READER_PAIRED = "WithNoReaderPaired";
    protected DriversPhone phone;
    protected MainActivity main;
    protected DartSide dart;
    protected DartSide.Reply init;
    @Rule public final TestName test = new TestName();

    @Before
    public void start() throws Exception {
        phone = DriversPhone.cardReaderReady(RuntimeEnvironment.getApplication(), !test.getMethodName().endsWith(NO_READER_PAIRED));
        // Android starts the app's content providers before its activity (androidx.startup: WorkManager, lifecycle).
        Robolectric.setupContentProvider(InitializationProvider.class, "se.telvonor.driverapp.androidx-startup");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(main);
        dart.host.installBrowser(new Browser());
        init = dart.call("zalsavel", "init", Map.of(), 5000);
    }

    @After
    public void stop() {
        // The logout's result tells when its auth-state posts, and those of a logout before it, are all sent. They must
        // reach the main thread in this test: Robolectric drops what is still queued there, and a LiveData whose post was
        // dropped takes no later one.
        AtomicBoolean sent = new AtomicBoolean();
        TorlatroSDK.Companion.getInstance().logout(result -> {
            sent.set(true);
            return Unit.INSTANCE;
        });
        await(sent::get);
        shadowOf(Looper.getMainLooper()).idle();
        phone.close();
        // The SDK lives on into the next test, as in the app's process: it sees the reader go and its payments end here,
        // not in the next test's run, where Robolectric's new start has dropped what was still due on the SDK's threads.
        AtomicReference<ReadersManager.State> readers = new AtomicReference<>();
        StateObserver<ReadersManager.State> observer = readers::set;
        CardReaderFeature.Configuration.getReadersManagerState().addObserver(observer);
        await(() -> atRest(readers.get()));
        CardReaderFeature.Configuration.getReadersManagerState().removeObserver(observer);
    }

    /** Whether the SDK has no payment running and all its [readers] are disconnected. */
    private static boolean atRest(ReadersManager.State readers) {
        if (readers == null || !CardReaderFeature.Configuration.getTransactionsManager().getActiveTransactions().getValue().isEmpty()) {
            return false;
        }
        return !(readers instanceof ReadersManager.State.HasReaders) || ((ReadersManager.State.HasReaders) readers).getReaders()
                .stream().allMatch(reader -> reader instanceof CardReaderState.Disconnected);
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

    public static class NoReaderPairedFirst implements Ordering.Factory {
        @Override
        public Ordering create(Ordering.Context context) {
            return new Sorter(Comparator.comparing(test -> !test.getMethodName().endsWith(NO_READER_PAIRED)));
        }
    }
}
