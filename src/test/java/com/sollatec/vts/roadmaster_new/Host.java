/*
 * Each action on a view goes through find, which looks in the dialog in front and then in the top
 * screen. The action is followed by step, which runs the main looper and then calls system. system
 * turns what the app asked Android for into effects: service starts and stops, activities finished
 * or started for a result, and results handed back. The stack keeps one entry per screen, with
 * requestCodes and requestIntents at the same index, and every add or remove touches all three.
 * screen and dump render the front screen as indented text.
 */
package com.sollatec.vts.roadmaster_new;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Android system for the app under Robolectric: it starts the launcher activity, keeps the activity
 * stack (started activities, finish, results), creates and destroys BackgroundService when it is started, bound
 * or stopped, lets time pass on the main looper while the service's socket thread works, and prints what the
 * screen in front shows. Used by the README's start (AppConsole) and by the tests.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bottom screen first, top screen last.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * -1 marks a screen that was launched and not started for a result, so no result is delivered
     * when it finishes.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> requestIntents = new ArrayList<>();
    /**
     * Intents started without a component, kept until screen prints them once and clears the list.
     */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Null while no service exists; ensureService creates it and a stop destroys it.
     */
    ServiceController<BackgroundService> service;
    /**
     * The toast count at the last screen call, so each toast is printed only once.
     */
    private int shownToasts;
    /** Port of the local HTTP server that serves the update file (stubs/update). */
    public static final int UPDATE_PORT = 8558;

    public Host(String serverHost) {
        // Written before any screen starts, so the app reads the given server and update address
        // from the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", serverHost)
                .putString("update_url", "http://" + serverHost + ":" + UPDATE_PORT + "/app.apk").commit();
        // Robolectric hands this Binder to every bind of BackgroundService; each lookup creates
        // the service if needed and forwards to the Binder its onBind returns.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return ensureService().onBind(null).queryLocalInterface(descriptor);
                    }
                });
    }

    BackgroundService ensureService() {
        // Created only, with no start command; one instance serves both binds and starts until a
        // stop destroys it.
        if (service == null) service = Robolectric.buildService(BackgroundService.class).create();
        return service.get();
    }

    public Host launch() {
        return launch(new Intent(app, StartupActivity.class));
    }

    public Host launch(Intent intent) {
        start(intent, -1, null);
        return step(0);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode, Intent requestIntent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate and resume, so the new screen is already in
            // front.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.add(requestCode);
            requestIntents.add(requestIntent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets millis of app time pass in small steps, handling what the app asked the system for. */
    public Host step(long millis) {
        // step(0) still runs the looper and system once inside the loop and once after it.
        long done = 0;
        do {
            // Runs every task that is due now before the clock moves.
            shadowOf(Looper.getMainLooper()).idle();
            system();
            if (done < millis) {
                // Time moves in slices of at most 100 ms: 250 ms goes as 100, 100 and 50.
                long d = Math.min(100, millis - done);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
                done += d;
                // A real 5 ms sleep per slice gives the service's socket thread wall time to work,
                // since looper time is simulated and moves only here.
                pause(5);
            }
        } while (done < millis);
        shadowOf(Looper.getMainLooper()).idle();
        system();
        return this;
    }

    /** Lets app time pass until the condition holds (at most 30 s of app time); returns whether it did. */
    public boolean until(BooleanSupplier condition) {
        // 300 rounds of 100 ms give the 30 s limit; the 20 ms real pause is for the socket thread.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return true;
            step(100);
            pause(20);
        }
        // One last check after the final step, so a condition met at the 30 s mark still counts.
        return condition.getAsBoolean();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void system() {
        Intent started;
        // Every start of BackgroundService creates it if needed and delivers onStartCommand with
        // flags 0 and start id 1; starts of other services are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(BackgroundService.class.getName())) {
                ensureService();
                service.startCommand(0, 1);
            }
        }
        // Any stop destroys the service, so the next bind or start builds a new one.
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        // As Android does: what the screens started is noted first, finishing screens go (unbinding from the
        // service) before the new ones come, and the screen below a new one is paused and stopped.
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        // Collected from the top before anything finishes, so screens it started come after the
        // finishing ones are gone.
        if (!stack.isEmpty()) startedBy(top(), starts);
        // Scans from the top down; after a removal, i = stack.size() and the loop's i-- restart
        // the scan at the new top, since finishing one screen can finish another.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            ActivityController<? extends Activity> c = stack.remove(i);
            int code = requestCodes.remove(i);
            Intent request = requestIntents.remove(i);
            // A result goes back only to a screen started for one (code 0 or more) that has a
            // screen below it, with the original request intent.
            if (code >= 0 && i > 0) {
                shadowOf(stack.get(i - 1).get()).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            // Only the top screen was resumed; screens below were already paused and stopped when
            // covered.
            if (wasTop) c.pause().stop();
            c.destroy();
            startedBy(a, starts); // what the screen below started while taking the result
            // The screen below comes back to the front only when the finished one was on top and
            // nothing new is about to cover it.
            if (wasTop && !stack.isEmpty() && starts.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            i = stack.size();
        }
        for (ShadowActivity.IntentForResult next : starts) {
            // Each new screen pauses and stops the one it covers, unless that one is finishing
            // anyway.
            if (top() != null && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            // The start intent is also kept as the request intent that is handed back with the
            // result.
            start(next.intent, next.requestCode, next.intent);
        }
        // Starting screens can start or finish others during setup, so system runs again until
        // nothing new was started.
        if (!starts.isEmpty()) system();
    }

    private void startedBy(Activity a, List<ShadowActivity.IntentForResult> starts) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) {
            // Without a component there is no activity class to build, so the intent is only
            // recorded.
            if (next.intent.getComponent() == null) outside.add(next.intent);
            else starts.add(next);
        }
    }

    /** Ends the run: closes the screens and the service with its socket. */
    public void close() {
        // Top down, the order in which Android would tear the screens down.
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
        stack.clear();
        if (service != null) service.destroy();
        service = null;
        try {
            // The static socket is closed so the server sees the connection end; an IOException
            // here is ignored.
            if (BackgroundService.nsocket != null) BackgroundService.nsocket.close();
        } catch (java.io.IOException e) {
            // already closed
        }
    }

    /** The dialog in front, if one shows over the screen in front (a screen behind keeps its own dialogs hidden). */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, so the most recent showing dialog wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            // A dialog whose owner is not an activity counts as in front whatever screen is on
            // top.
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || owner == top())) return shown.get(i);
        }
        return null;
    }

    public View find(int id) {
        Dialog d = dialog();
        // The dialog is searched first, so an id present in both resolves to the dialog's view.
        View v = d == null ? null : d.findViewById(id);
        if (v == null && top() != null) v = top().findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + name(id) + " on the screen");
        return v;
    }

    public Host click(int id) {
        // step(0) then handles whatever the click started, finished or showed.
        find(id).performClick();
        return step(0);
    }

    /** A finger tap (down, then up) in the middle of the view. */
    public Host touch(int id) {
        View v = find(id);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at the view's centre with time 0 and no meta state, so the view's own
            // touch handling decides the outcome.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        }
        return step(0);
    }

    public Host type(int id, String text) {
        ((TextView) find(id)).setText(text);
        return this;
    }

    public Host pickItem(int listId, int position) {
        return pickItem((AdapterView<?>) find(listId), position);
    }

    private Host pickItem(AdapterView<?> list, int position) {
        // A fresh row view is built with no view to reuse, then the list's item click listener is
        // called with that position and its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return step(0);
    }

    public Host longPickItem(int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) find(listId);
        // Calls the long-click listener directly; the list must have one set.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return step(0);
    }

    /** Taps the row of the preference with this key on the settings screen in front. */
    public Host pref(String key) {
        // The top screen must be a PreferenceActivity; rows are matched by each Preference's key.
        ListView list = ((PreferenceActivity) top()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) return pickItem(list, i);
        throw new IllegalStateException("no preference " + key);
    }

    /** Taps row n of the list dialog in front (a ListPreference's choices). */
    public Host choose(int n) {
        // The dialog in front must be an AlertDialog with a list.
        return pickItem(((android.app.AlertDialog) dialog()).getListView(), n);
    }

    public Host menu(int itemId) {
        shadowOf(top()).clickMenuItem(itemId);
        return step(0);
    }

    public Host back() {
        Dialog d = dialog();
        // Back goes to a dialog first, as on a device, and reaches the screen only when no dialog
        // is in front.
        if (d != null) d.onBackPressed();
        else top().onBackPressed();
        return step(0);
    }

    /** Everything the screen in front shows, as text: its views, its dialog, new toasts and outside intents. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        int toasts = ShadowToast.shownToastCount();
        // Only the latest toast's text is printed, even when several were shown since the last
        // call.
        if (toasts > shownToasts) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        shownToasts = toasts;
        for (Intent i : outside) out.append("intent: ").append(i.getAction()).append(' ').append(i.getData()).append('\n');
        outside.clear();
        // Toasts and outside intents are still reported after the last screen closes.
        if (top() == null) return out.append("(no screen: the app has closed)\n").toString();
        out.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
        dump(top().getWindow().getDecorView(), out, "");
        Dialog d = dialog();
        if (d != null) {
            out.append("-- dialog --\n");
            if (d instanceof android.app.AlertDialog) {
                // An AlertDialog's message is printed before the dialog's views.
                TextView message = d.findViewById(android.R.id.message);
                if (message != null) out.append(message.getText()).append('\n');
            }
            dump(d.getWindow().getDecorView(), out, "");
        }
        return out.toString();
    }

    private void dump(View v, StringBuilder out, String indent) {
        // A hidden or gone view is skipped together with everything inside it.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? name(v.getId()) : "";
        if (v instanceof AdapterView) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            // Each row is dumped into its own buffer and flattened onto one line, e.g. "  0:
            // [mainvehchildmotion] image lightreds [mainvehchildtext] KA01AB1234".
            out.append(indent).append('[').append(id).append("] list of ").append(a == null ? 0 : a.getCount()).append('\n');
            for (int i = 0; a != null && i < a.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                dump(a.getView(i, null, (ViewGroup) v), row, "");
                out.append(indent).append("  ").append(i).append(": ").append(row.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // A text view with no text is printed only when it has an id, so empty labels without
            // an id add no lines.
            if (t.length() > 0 || !id.isEmpty()) {
                out.append(indent).append('[').append(id).append("] ").append(t);
                if (v instanceof CheckBox || v instanceof android.widget.RadioButton) out.append(((android.widget.CompoundButton) v).isChecked() ? " (on)" : " (off)");
                out.append('\n');
            }
        } else if (v instanceof ImageView && !id.isEmpty()) {
            out.append(indent).append('[').append(id).append("] image ").append(drawableName(v)).append('\n');
        } else if (v instanceof MapView) {
            Map<String, Integer> overlays = new TreeMap<>();
            // Overlays are counted per class name in a sorted map, so the output is stable: two
            // overlays of one class print as {Name=2}.
            for (Overlay o : ((MapView) v).getOverlays()) overlays.merge(o.getClass().getSimpleName(), 1, Integer::sum);
            out.append(indent).append('[').append(id).append("] map, overlays ").append(overlays).append('\n');
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), out, indent);
        }
    }

    private String drawableName(View v) {
        // Falls back to the background when there is no image drawable; a resource id of 0 prints
        // as an empty name.
        int res = shadowOf(((ImageView) v).getDrawable() == null ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
        return res > 0 ? app.getResources().getResourceEntryName(res) : "";
    }

    public String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    public int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android"); // a system dialog's buttons
        // An id of 0 means neither package has that name.
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }
}
