package quavonix.folk.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        check(open(Audio536113.class), "Folk Stations", "Hillside Live", "Hearthside Folk Radio",
                "Glenrowan Reels", "Old River Ballad", "Tuning Note");
        check(open(Audio536114.class), "Folk Archive", "Archive Live", "Morning Reel", "Tuning Note");
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoDialog() {
        Activity screen = open(Audio536114.class);
        screen.onContextItemSelected(contextItem(screen, 2, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tuning Note", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void ringtoneWithoutWriteSettingsAsksFirst() {
        Activity screen = open(Audio536114.class);
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(contextItem(screen, 2, 1));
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
        Activity screen = open(Audio536113.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = "http://localhost:8000/songs/ballad.mp3";
        File file = new File(cache.getCachedPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setCompleted(url, true);
        screen.onContextItemSelected(contextItem(screen, 3, 19));
        host.await("the file deleted", () -> !file.exists() && !cache.hasCachedFile(url));
    }

    private Activity open(Class<? extends Activity> type) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("quavonix.folk.radio.ws", type.getName());
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.await("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return screen;
    }

    private static void check(Activity screen, String title, String... rows) {
        assertEquals(title, screen.getTitle().toString());
        assertEquals("No track", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:00 / 0:00", text(screen.findViewById(R.id.time_current)) + " / "
                + text(screen.findViewById(R.id.time_total)));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(rows.length, list.getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], text(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)));
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The row's context menu entry of the group, as a long press builds it. */
    private static MenuItem contextItem(Activity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group + " on row " + row);
    }
}
