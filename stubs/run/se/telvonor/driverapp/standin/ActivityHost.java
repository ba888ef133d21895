// Plain stand-in of what Android's activity manager does between activities, for runs under Robolectric: an
// activity that the app starts for a result is created (our own activities) or answered by a stand-in of another
// app, and when it finishes its result goes back to the activity that started it (onActivityResult).
package se.telvonor.driverapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ActivityHost {
    /** The answer of another app: a result code and the intent that comes back. */
    public static class Answer {
        public final int resultCode;
        public final Intent data;

        public Answer(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private static class Running {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Running(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Map<String, Function<Intent, Answer>> otherApps = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final List<Running> running = new ArrayList<>();

    public ActivityHost(Activity main) {
        activities.add(main);
    }

    /** Another app, by its package name, that answers the intents sent to it. */
    public void install(String packageName, Function<Intent, Answer> app) {
        otherApps.put(packageName, app);
    }

    /** The activities of the app that are running now, the first one started first. */
    public List<Activity> activities() {
        return activities;
    }

    /** Runs what is due on the main thread, starts what was started, and hands back the results of what finished. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean moved = true;
        while (moved) {
            moved = false;
            for (Activity activity : new ArrayList<>(activities)) {
                ShadowActivity.IntentForResult started;
                while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                    start(activity, started.intent, started.requestCode);
                    moved = true;
                }
            }
            for (Running r : new ArrayList<>(running)) {
                if (r.controller.get().isFinishing()) {
                    running.remove(r);
                    activities.remove(r.controller.get());
                    ShadowActivity finished = shadowOf(r.controller.get());
                    r.controller.pause().stop().destroy();
                    shadowOf(r.caller).receiveResult(r.intent, finished.getResultCode(), finished.getResultIntent());
                    moved = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start(Activity caller, Intent intent, int requestCode) {
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        Function<Intent, Answer> app = pkg == null ? null : otherApps.get(pkg);
        if (app != null) {
            Answer answer = app.apply(intent);
            shadowOf(caller).receiveResult(intent, answer.resultCode, answer.data);
            return;
        }
        if (intent.getComponent() == null || requestCode < 0) return; // a plain start: nothing waits for it
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller.get());
            running.add(new Running(controller, caller, intent, requestCode));
        } catch (ClassNotFoundException e) {
            shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }
}
