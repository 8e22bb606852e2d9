package quavonix.folk.radio.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private Intent lastStarted;
    private int startId;

    Host() {
        // Each test is a fresh start of the app's process: the statics a process starts without.
        try {
            for (Object[] owner : new Object[][]{{LocalBroadcastManager.class, "mInstance"},
                    {AudioCacheService.class, "cacheMaps"}, {Audio536113_PlaylistManager.class, "playlist"},
                    {Audio536114_PlaylistManager.class, "currentPlaylist"}}) {
                Field field = ((Class<?>) owner[0]).getDeclaredField((String) owner[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field loaded = AudioService.class.getDeclaredField("loadedPlaylists");
            loaded.setAccessible(true);
            ((Map<?, ?>) loaded.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bindable(AudioService.class, "quavonix.folk.radio.ws.audio.action.START",
                "quavonix.folk.radio.ws.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
        bindOnly.add(new Intent.FilterComparison(new Intent("quavonix.folk.radio.ws.audio.action.START", null,
                app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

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
            throw new AssertionError(e);
        }
    }
}
