/*
 * Starts the test station on port 8000 and builds a Host. It finds every activity of the package
 * that answers the launcher intent, opens each one, and prints its title, transport text fields
 * and playlist rows. Nothing is asserted; only an exception fails the run.
 */
package quavonix.folk.radio.ws;

import static quavonix.folk.radio.ws.Host.text;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import quavonix.folk.radio.ws.station.StationServer;

/**
 * Starts the app in its host: every launcher activity of the manifest, opened from its launcher
 * intent under Robolectric, with the station stand-in on port 8000. Prints what each screen
 * shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StationServer station = new StationServer(8000, new File("stubs/station/www"));
        try {
            station.start();
        } catch (IOException e) {
            // Null marks that this test did not start the server, so the finally leaves the one
            // already on the port running.
            station = null;
            System.out.println("(port 8000 is taken: using the station that runs there)");
        }
        try {
            Host host = new Host();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // A launcher activity that is not an AndromoActivity makes asSubclass throw
                // ClassCastException.
                AndromoActivity screen = host.open(Class.forName(info.activityInfo.name)
                        .asSubclass(AndromoActivity.class), 1);
                System.out.println("== " + info.activityInfo.name);
                System.out.println("toolbar: " + screen.getTitle());
                System.out.println("controls: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                        + " / " + text(screen, R.id.time_total));
                PlaylistAdapter rows = Host.adapter(screen);
                for (int i = 0; i < rows.getItemCount(); i++) {
                    System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title);
                }
            }
        } finally {
            if (station != null) {
                station.stop();
            }
        }
    }
}
