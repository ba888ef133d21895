// Plain stand-in of what Android's activity manager does between activities, for runs under Robolectric: an
// activity of the app's own that the app starts, plainly or for a result, is created, resumed and on top; one started
// for a result in another app is answered by a stand-in of that app. When one started for a result finishes, its
// result goes back to the activity that started it (onActivityResult). A web address that the app opens goes to the
// browser stand-in; where the page sends the browser back to the app (an address that the app's manifest declares),
// the activity that declares it is created with that intent. screen() tells what the activity on top shows; tap(text)
// and back() stand in for the driver's finger on it.
package se.telvonor.driverapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
    private Browser browser;
    private final List<Activity> activities = new ArrayList<>();
    private final List<Running> running = new ArrayList<>();

    public ActivityHost(Activity main) {
        activities.add(main);
    }

    /** Another app, by its package name, that answers the intents sent to it. */
    public void install(String packageName, Function<Intent, Answer> app) {
        otherApps.put(packageName, app);
    }

    /** The browser that opens the web addresses the app opens. */
    public void installBrowser(Browser browser) {
        this.browser = browser;
    }

    /** The activities of the app that are running now, the first one started first. */
    public List<Activity> activities() {
        return activities;
    }

    /** The activity on top: the one started last that is still running. */
    public Activity top() {
        return activities.get(activities.size() - 1);
    }

    /**
     * The screen on top, as the driver sees it: the activity and the fragments that show in it, then a line of the
     * texts that show in its window and one for each dialog over it ("text", [button]).
     */
    public String screen() {
        Activity top = top();
        StringBuilder s = new StringBuilder(top.getClass().getSimpleName());
        if (top instanceof FragmentActivity) fragments(((FragmentActivity) top).getSupportFragmentManager(), s);
        List<View> windows = windows(top);
        for (int i = 0; i < windows.size(); i++) {
            List<TextView> texts = texts(windows.get(i), new ArrayList<>());
            if (!texts.isEmpty()) s.append(i == 0 ? "\n " : "\n  dialog:");
            for (TextView view : texts) {
                String text = view.getText().toString().replace('\n', ' ');
                s.append(view instanceof Button ? " [" + text + "]" : " \"" + text + "\"");
            }
        }
        return s.toString();
    }

    /** The driver taps the view that shows [text] in the window on top (its dialog, if one shows); false if none shows. */
    public boolean tap(String text) {
        List<View> windows = windows(top());
        for (TextView shown : texts(windows.get(windows.size() - 1), new ArrayList<>())) {
            if (!shown.getText().toString().equals(text)) continue;
            View view = shown;
            while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            if (view != null) return view.performClick();
        }
        return false;
    }

    /** The driver presses the back key on the screen on top (its dialog, if one shows). */
    public void back() {
        List<Dialog> dialogs = dialogs(top());
        if (dialogs.isEmpty()) top().onBackPressed();
        else dialogs.get(dialogs.size() - 1).onBackPressed();
    }

    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
            if (dialog.isShowing() && context == activity) shown.add(dialog);
        }
        return shown;
    }

    public static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (Dialog dialog : dialogs(activity)) windows.add(dialog.getWindow().getDecorView());
        return windows;
    }

    private static void fragments(FragmentManager manager, StringBuilder s) {
        for (Fragment fragment : manager.getFragments()) {
            if (!fragment.isVisible()) continue;
            int length = s.length();
            fragments(fragment.getChildFragmentManager(), s);
            if (s.length() == length) s.append(" / ").append(fragment.getClass().getSimpleName());
        }
    }

    /** The text views (buttons too) that show a text in [view], in the order of its view tree. */
    private static List<TextView> texts(View view, List<TextView> texts) {
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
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
                    if (r.requestCode >= 0) shadowOf(r.caller).receiveResult(r.intent, finished.getResultCode(), finished.getResultIntent());
                    moved = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void browse(Activity caller, Intent page) {
        Intent back;
        try {
            back = browser.open(page);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("The browser could not open " + page.getData(), e);
        }
        if (back == null) return;
        ResolveInfo app = caller.getPackageManager().resolveActivity(back, 0);
        if (app == null || app.activityInfo == null) return;
        back.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        start(caller, back, -1);
    }

    private void start(Activity caller, Intent intent, int requestCode) {
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        Function<Intent, Answer> app = pkg == null ? null : otherApps.get(pkg);
        if (app != null) {
            Answer answer = app.apply(intent);
            shadowOf(caller).receiveResult(intent, answer.resultCode, answer.data);
            return;
        }
        if (browser != null && intent.getComponent() == null && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null && String.valueOf(intent.getData().getScheme()).startsWith("http")) {
            browse(caller, intent);
            return;
        }
        if (intent.getComponent() == null) return;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller.get());
            running.add(new Running(controller, caller, intent, requestCode));
        } catch (ClassNotFoundException e) {
            if (requestCode >= 0) shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }
}
