/*
 * Emulates the system side of the app under Robolectric, so tests can drive real screens and
 * services. The constructor clears process-wide statics and registers binders for the intents the
 * app binds with. `run()` and `await()` then repeatedly drain the main looper and deliver queued
 * start intents to one lazily built controller per service class. The remaining helpers open
 * activities, wait for their RecyclerView to fill, lay rows out, and pick context-menu items as a
 * user would.
 */
package quavonix.folk.radio.ws;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric: it runs the services that the app starts and binds (one
 * instance each, as the system would), and runs the main looper while background work finishes.
 * It also opens the screens and works their lists as a user would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by class name, so a start and a bind of the same service reach a single
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents the app only binds with; `run()` must not treat them as starts.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Compared by identity in `run()` so the same queued intent is never started twice.
     */
    private Intent lastStarted;
    /**
     * Grows by one per delivered start, so each `startCommand` gets a distinct start id.
     */
    private int startId;

    Host() {
        // Each test is a fresh start of the app's process: the statics a process starts without.
        try {
            // Each pair names a class and a static field set back to null; a test that leaves one
            // filled would otherwise leak its state into the next test.
            for (Object[] owner : new Object[][]{{LocalBroadcastManager.class, "mInstance"},
                    {AudioCacheService.class, "cacheMaps"}, {Audio536113_PlaylistManager.class, "playlist"},
                    {Audio536114_PlaylistManager.class, "currentPlaylist"}}) {
                Field field = ((Class<?>) owner[0]).getDeclaredField((String) owner[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            // This map is cleared rather than nulled, so the field itself keeps its object.
            Field loaded = AudioService.class.getDeclaredField("loadedPlaylists");
            loaded.setAccessible(true);
            ((Map<?, ?>) loaded.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bindable(AudioService.class, "quavonix.folk.radio.ws.audio.action.START",
                "quavonix.folk.radio.ws.audio.action.PLAY");
        // The cast makes the varargs array hold one null action, so the binder is registered for
        // an intent with no action.
        bindable(AudioCacheService.class, (String) null);
        bindOnly.add(new Intent.FilterComparison(new Intent("quavonix.folk.radio.ws.audio.action.START", null,
                app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Binds go to the same instance that `service()` holds, so work done through a binder and
     * through a started command shares state. One binder is registered per action, because
     * Robolectric matches bind intents by their content.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Controllers are created on first use and go through `create()` only once; later calls
        // return the same service.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers every started service intent and runs the main looper until nothing is left.
     */
    void run() {
        while (true) {
            // Idling first lets callbacks posted by earlier starts run, and those callbacks may
            // queue further starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            // Robolectric lists bound intents among the started ones; a bind is not a start.
            if (started == lastStarted || bindOnly.contains(new Intent.FilterComparison(started))) {
                continue;
            }
            lastStarted = started;
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type);
                // `service(type)` is called first so the controller exists before it is looked up
                // again here.
                services.get(type.getName()).withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the host until the condition holds; fails after ten seconds.
     */
    void await(String what, Callable<Boolean> condition) {
        // The deadline uses wall-clock time, because looper idling does not advance it.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                run();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            // Wraps exceptions from the condition and interruptions of the sleep, so callers need
            // not declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The intent the launcher opens the screen with. */
    static Intent launcher(Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("quavonix.folk.radio.ws", screen.getName());
    }

    /** Opens the screen from its launcher entry; see open(screen, launch, rows). */
    <T extends Activity> T open(Class<T> screen, int rows) {
        return open(screen, launcher(screen), rows).get();
    }

    /**
     * Opens the screen from the intent, then runs the host until its list shows at least that
     * many rows (0: runs it once). The controller drives the screen's lifecycle.
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent launch, int rows) {
        // `setup()` takes the activity through create, start, resume and visible before waiting.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        Activity activity = controller.get();
        // A rows value of 0 or less is met on the first check, after a single `run()`.
        await(rows + " rows", () -> (adapter(activity) == null ? 0 : adapter(activity).getItemCount()) >= rows);
        return controller;
    }

    /** The screen's list of rows, null until it has one. */
    static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** Runs the host until the list has the row titled so; returns its index. */
    int index(Activity screen, String title) {
        // A one-element array carries the index out of the lambda. Since `await` returns only once
        // a row matched, the result is never the initial -1.
        int[] at = {-1};
        await("the row " + title, () -> {
            PlaylistAdapter rows = adapter(screen);
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                if (title.equals(rows.getItem(i).title)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    /** The row's view, with the list laid out on a 1080x1920 screen. */
    View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out creates view holders for the rows that fit in 1920 pixels. A
        // row outside that height has no holder here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenu menu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // `createContextMenu` asks the view's registered listener to fill the builder, as a long
        // press would.
        row(screen, row).createContextMenu(menu);
        return menu;
    }

    /** The menu's item of the group, null if it has none. */
    static MenuItem item(Menu menu, int group) {
        // Returns the first item whose group id matches, even if several share it.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses the row and picks its context menu item of the group, which the screen handles. */
    void choose(Activity screen, int row, int group) {
        MenuItem item = item(menu(screen, row), group);
        assertNotNull("no group " + group + " on row " + row, item);
        // Fails unless the screen reports that it handled the item.
        assertTrue(screen.onContextItemSelected(item));
    }

    /** The text the screen's view shows. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
