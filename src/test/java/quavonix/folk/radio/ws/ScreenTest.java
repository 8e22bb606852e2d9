/*
 * Checks each screen's first state and three context menu actions while the station runs. Track
 * info shows a progress dialog and then the info dialog. Ringtone without the write-settings op
 * asks first and leads to the system screen. Delete download removes a cached file and the cache's
 * record of it.
 */
package quavonix.folk.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavonix.folk.radio.ws.Host.text;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import quavonix.folk.radio.ws.station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final StationServer station = new StationServer(8000, new File("stubs/station/www"));
    private final Host host = new Host();

    @Before
    public void start() throws Exception {
        station.start();
    }

    @After
    public void stop() {
        station.stop();
    }

    @Test
    public void eachScreenOpensFromItsLauncherEntry() {
        // Folk Stations opens with five rows and Folk Archive with three, each under its own
        // title.
        check(host.open(Audio536113.class, 3), "Folk Stations", "Hillside Live", "Hearthside Folk Radio",
                "Glenrowan Reels", "Old River Ballad", "Tuning Note");
        check(host.open(Audio536114.class, 3), "Folk Archive", "Archive Live", "Morning Reel", "Tuning Note");
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoDialog() {
        Activity screen = host.open(Audio536114.class, 3);
        // Item 6, track info, on archive row 2, Tuning Note.
        host.choose(screen, 2, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog gives way to an AlertDialog once the lookup ends.
        host.await("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tuning Note", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void ringtoneWithoutWriteSettingsAsksFirst() {
        Activity screen = host.open(Audio536114.class, 3);
        // MODE_ERRORED means the screen may not write settings, so the ringtone item asks first.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.choose(screen, 2, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS",
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void deleteDownloadDeletesTheCachedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = host.open(Audio536113.class, 3);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = "http://localhost:8000/songs/ballad.mp3";
        File file = new File(cache.getCachedPath(url));
        // The cache folder may not exist yet, so it is made before the empty file.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Marking the url completed makes the empty file count as a finished download.
        cache.setCompleted(url, true);
        // Row 3 is Old River Ballad, served as songs/ballad.mp3; item 19 deletes its download.
        host.choose(screen, 3, 19);
        // Both the file and the cache's record of it must be gone.
        host.await("the file deleted", () -> !file.exists() && !cache.hasCachedFile(url));
    }

    private void check(Activity screen, String title, String... rows) {
        assertEquals(title, screen.getTitle().toString());
        // Nothing is playing yet, so there is no title and both times are zero.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00 / 0:00", text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        assertEquals(rows.length, Host.adapter(screen).getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) host.row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
    }
}
