/*
 * Checks the zalsavel channel's replies and effects through the session base class's helpers, then
 * checks one card reader settings screen on its own. The channel tests read state that lives for
 * the whole JVM: the process lifecycle's observers, TorlatroSDK's auth state and the feature
 * configuration's payment settings manager. Each test therefore compares against a value it reads
 * first, not a fixed one. The tipping test builds its view model on a manager whose state never
 * notifies, steps it through settings changes with the main looper idled after each, and counts
 * the LiveData states that one click produces.
 */
package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.commons.state.StateObserver;
import com.torlatro.sdk.commons.thread.EventsLoop;
import com.torlatro.sdk.feature.cardreader.models.settings.TippingSettingsViewModel;
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature;
import com.torlatro.sdk.feature.cardreader.ui.R;
import com.torlatro.sdk.feature.cardreader.ui.settings.TippingSettingsFragment;
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The zalsavel channel's init, exit, login and logout, sent to MainActivity through the Flutter stand-in, and the card
 * reader SDK's screens that need the SDK that init configures.
 */
public class ZalsaVelTest extends ZalsaVelSession {
    @Test
    public void initConfiguresTheSdk() {
        // String.valueOf turns a null reply into the text "null", so a missing reply fails this
        // comparison rather than throwing.
        assertEquals("success { \"result\": \"OK\" }", String.valueOf(init));
        assertTrue(TorlatroSDK.isInitialized());
        // The auth state must already hold a value right after init, before any login.
        assertNotNull(TorlatroSDK.Companion.getInstance().getAuthState().getValue());
    }

    @Test
    public void exitRemovesTheLifecycleObserver() {
        // getObserverCount exists only on LifecycleRegistry, hence the cast of the process
        // lifecycle.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Counted before exit so that the check is exactly one fewer observer, whatever earlier
        // tests in this JVM registered.
        int observers = process.getObserverCount();
        assertEquals("success { \"exit\": \"done\" }", String.valueOf(dart.call("zalsavel", "exit", Map.of(), 5000)));
        assertEquals(observers - 1, process.getObserverCount());
    }

    @Test
    public void loginSignsInThroughTheBrowser() {
        // Precondition: the session starts logged out, so the await below can only pass because of
        // this login.
        assertFalse(loggedIn());
        send("login", Map.of());
        assertTrue(await(ZalsaVelSession::loggedIn));
    }

    @Test
    public void aSecondLoginRestoresThePaymentConfigurationWithoutRenewingItsCache() throws Exception {
        // This manager is held by the SDK's feature configuration, so it and its cache outlive
        // this test.
        PaymentConfigurationManager settings = CardReaderFeature.Configuration.getTransactionsManager().getPaymentSettings();
        // The cache is payment.config in the files directory of the app that the SDK was configured in, in this JVM
        // perhaps an earlier test's: only the manager knows it.
        Field cacheFile = settings.getClass().getDeclaredField("cacheFile");
        // Lets the read succeed whatever access modifier the field is declared with.
        cacheFile.setAccessible(true);
        File cache = (File) cacheFile.get(settings);
        AtomicReference<PaymentConfigurationManager.State> state = new AtomicReference<>();
        // The AtomicReference gives the lambda a mutable holder for the latest state, which the
        // await conditions below read.
        StateObserver<PaymentConfigurationManager.State> observer = state::set;
        // Attached before the first login so that no state change is missed.
        settings.getState().addObserver(observer);
        login();
        assertTrue(await(() -> state.get() instanceof PaymentConfigurationManager.State.HasConfiguration));
        long saved = savedAt(cache);
        send("logout", Map.of());
        // Waiting for the state to leave HasConfiguration as well as for logout means the next
        // HasConfiguration can only come from the second login.
        assertTrue(await(() -> !loggedIn() && !(state.get() instanceof PaymentConfigurationManager.State.HasConfiguration)));
        login(); // the same driver, within the cache's 12 hours
        assertTrue(await(() -> state.get() instanceof PaymentConfigurationManager.State.HasConfiguration));
        // Detached from the shared manager before the comparison.
        settings.getState().removeObserver(observer);
        // Equal write times mean the second login restored the configuration without writing the
        // cache again; a rewrite would store a later time.
        assertEquals(saved, savedAt(cache));
    }

    /** The wall time that the payment configuration cache was written at: the long after its format number. */
    private static long savedAt(File cache) throws IOException {
        // A missing cache file throws FileNotFoundException, an IOException, which fails the test.
        try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
            // Skips the int format number that comes before the time.
            in.readInt();
            return in.readLong();
        }
    }

    @Test
    public void logoutSignsOut() {
        login();
        send("logout", Map.of());
        assertTrue(await(() -> !loggedIn()));
    }

    /** The tipping settings of the second reader model, fed settings that change a few times: a style picked then is sent once. */
    @Test
    public void aTippingStylePickedAfterSettingsChangesIsSentOnce() {
        // setup() takes the activity to resumed, so the fragment can be added and LiveData
        // observers on it are active.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // This state ignores every observer, so the manager never pushes a configuration and only
        // the intents below drive the view model.
        com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State> silent = new com.torlatro.sdk.commons.state.State<>() {
            @Override public void addObserver(StateObserver<? super PaymentConfigurationManager.State> observer) {}
            @Override public void addObserver(StateObserver<? super PaymentConfigurationManager.State> observer, EventsLoop loop) {}
            @Override public void removeObserver(StateObserver<? super PaymentConfigurationManager.State> observer) {}
        };
        // action() does nothing, so whatever the screen sends reaches no payment configuration.
        PaymentConfigurationManager manager = new PaymentConfigurationManager() {
            @Override public com.torlatro.sdk.commons.state.State<State> getState() { return silent; }
            @Override public void action(Action action) {}
        };
        // The factory injects the silent manager; get() stores the model in the host's
        // ViewModelStore under its class, so later lookups there for TippingSettingsViewModel
        // return this instance.
        TippingSettingsViewModel settings = new ViewModelProvider(host, new ViewModelProvider.Factory() {
            @Override public <T extends ViewModel> T create(Class<T> type) { return type.cast(new TippingSettingsViewModel(manager)); }
        }).get(TippingSettingsViewModel.class);
        // commitNow adds the fragment synchronously, so its views exist before the intents and the
        // click.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TippingSettingsFragment.Companion.newInstance(null, false)).commitNow();
        GratuityRequestType total = new GratuityRequestType.Total("1");
        // The first settings change: Total is current, and the styles offered are Total and a
        // Percent with a list holding 1000.
        settings.intent(new TippingSettingsViewModel.ViewIntent.ConfigUpdated(true, true, false, false, total,
                List.of(total, new GratuityRequestType.Percent(List.of(1000), "1"))));
        // Runs the work posted to the main looper, so each change settles before the next one is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        settings.intent(TippingSettingsViewModel.ViewIntent.DisableTipping.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
        settings.intent(TippingSettingsViewModel.ViewIntent.EnableTipping.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
        AtomicInteger states = new AtomicInteger();
        settings.getState().observe(host, state -> states.incrementAndGet());
        // An active LiveData observer receives the current value as soon as it is attached;
        // resetting the count here leaves only the states the click causes.
        states.set(0);
        host.findViewById(R.id.tipping_style_percentage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // More than one state would mean the pick was sent again for each of the earlier settings
        // changes.
        assertEquals(1, states.get());
    }
}
