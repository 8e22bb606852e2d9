/*
 * Drives the two playlist screens and their playlist managers under Robolectric, with a local
 * station server on port 8000 supplying the Folk Stations playlist that gets expanded. Each test
 * opens screens through open, which records the controller in opened and points menu at the newest
 * screen's options menu. listen then registers a local receiver that reads that menu's refresh
 * item when a broadcast arrives, so a spinner mark always describes the screen opened last. titles
 * and press read the screen's adapter and row views, running the host after each click. tearDown
 * destroys whatever is still in opened, unregisters the last receiver and stops the station.
 */
package quavonix.folk.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import quavonix.folk.radio.ws.station.StationServer;

/**
 * The playlist screens' lists and the playlist managers' LOAD, EXPAND, SAVE and CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of Audio536113's manager intents: actions are this plus "action.", and broadcasts are
     * this plus "broadcast.".
     */
    private static final String M113 = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.";
    private static final String M114 = "quavonix.folk.radio.ws.Audio536114.PlaylistManager.";
    /**
     * Prefix of the manager's extras, such as FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String EXTRA = "quavonix.folk.radio.ws.PlaylistManager.extra.";
    /**
     * Folk Stations' rows in order once the station's playlist is expanded; row 3 and row 4 below
     * are indices into this list.
     */
    private static final List<String> ROWS_113 = Arrays.asList("Hillside Live", "Hearthside Folk Radio",
            "Glenrowan Reels", "Old River Ballad", "Tuning Note");

    private final Host host = new Host();
    private final StationServer station = new StationServer(8000, new File("stubs/station/www"));
    /**
     * Controllers that tearDown still has to destroy. A test that closes a screen itself removes
     * it from here first, so it is not destroyed twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /** The manager's broadcasts as "ACTION STATUS", with + or - for the screen's refresh spinner. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only the latest receiver is kept, so a test that listens again must unregister the old one
     * itself, as the cancel test does.
     */
    private BroadcastReceiver receiver;
    /**
     * Null until a test calls open; while it is null the receiver adds no spinner mark.
     */
    private Menu menu;

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Lifecycle order: a resumed activity is paused and stopped before it is destroyed.
            controller.pause().stop().destroy();
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        }
        station.stop();
    }

    @Test
    public void audio536113ExpandsAndSavesOnFirstStartThenLoadsTheSavedList() throws Exception {
        station.start();
        Audio536113 first = open(Audio536113.class);
        listen(M113);
        // On first start no saved file exists, so the manager reports NOT_FOUND, then expands the
        // station's playlist and saves it.
        host.await("the expanded list saved", () -> heard.contains("PLAYLIST_SAVED -"));
        // The order is exact, and so are the marks: the spinner runs when the missing file is
        // reported and has stopped by the time the expansion and the save arrive.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND +", "PLAYLIST_EXPANDED -", "PLAYLIST_SAVED -"),
                heard);
        assertEquals(ROWS_113, titles(first));
        // The save goes to the app's private files as Audio536113_playlist.json, which the second
        // opening reads.
        assertTrue(host.app.getFileStreamPath("Audio536113_playlist.json").isFile());

        // With the station down and the first screen closed and dropped from opened, the second
        // screen can only get its five rows from the saved file.
        station.stop();
        opened.remove(0).pause().stop().destroy();
        // The first receiver stays registered. Clearing heard keeps only the second opening's
        // broadcasts, whose marks now come from the second screen's menu.
        heard.clear();
        Audio536113 second = open(Audio536113.class);
        host.await("the saved list", () -> titles(second).size() == 5);
        assertEquals(ROWS_113, titles(second));
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED -"));
        // No entry containing EXPAND rules out both PLAYLIST_EXPANDED and ERROR_EXPANDING, so
        // loading the saved list started no expansion.
        assertFalse(heard.toString(), heard.toString().contains("EXPAND"));
    }

    @Test
    public void refreshExpandsAgainAndStopsItsSpinnerWhenTheStationIsDown() throws Exception {
        station.start();
        Audio536113 screen = open(Audio536113.class);
        host.await("the list", () -> titles(screen).size() == 5);
        // Stopping the station after the rows are shown makes the refresh's expansion fail.
        station.stop();
        listen(M113);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner starts at the click, before any broadcast is delivered.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.await("the expand", () -> heard.toString().contains("ERROR_EXPANDING"));
        // The "-" mark shows the spinner had stopped when the error arrived; the stored status and
        // the five earlier rows are kept.
        assertTrue(heard.toString(), heard.contains("ERROR ERROR_EXPANDING -"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio536113_PlaylistManager.readStatus(screen));
        assertEquals(ROWS_113, titles(screen));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingRow() throws Exception {
        station.start();
        Audio536113 screen = open(Audio536113.class);
        host.await("the list", () -> titles(screen).size() == 5);
        // Row 3 is Old River Ballad; clicking it makes it the playing, highlighted row.
        host.row(screen, 3).performClick();
        host.run();
        listen(M113);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await("the expand", () -> heard.toString().contains("PLAYLIST_EXPANDED"));
        // After the expansion replaces the list, the highlight is still on row 3, and next moves
        // on from there to 4.
        assertEquals(3, press(screen));
        assertEquals(4, press(screen, R.id.next));
    }

    @Test
    public void prevAndNextMoveTheHighlightByRepeatAndShuffle() {
        Audio536114 screen = open(Audio536114.class);
        assertEquals(Arrays.asList("Archive Live", "Morning Reel", "Tuning Note"), titles(screen));
        // No row is highlighted before a track is chosen, so press gives -1; the first next then
        // lands on row 0.
        assertEquals(-1, press(screen));
        assertEquals(0, press(screen, R.id.next));
        assertEquals(1, press(screen, R.id.next));
        assertEquals(0, press(screen, R.id.prev));
        // Repeat off: neither end wraps.
        assertEquals(0, press(screen, R.id.prev));
        // From row 0, three nexts stop at the last row, 2, instead of wrapping.
        assertEquals(2, press(screen, R.id.next, R.id.next, R.id.next));
        // Shuffle draws a play order that starts at the current row.
        press(screen, R.id.indicator_shuffle);
        // The drawn order begins at row 2, so the next two rows visited are 0 and 1 in either
        // order.
        int second = press(screen, R.id.next);
        int third = press(screen, R.id.next);
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), new HashSet<>(Arrays.asList(second, third)));
        // With repeat still off, next at the end of the drawn order stays where it is.
        assertEquals(third, press(screen, R.id.next));
        // Repeat all (off, one track, all): both ends wrap.
        press(screen, R.id.indicator_repeat, R.id.indicator_repeat);
        // With repeat all, next from the end of the drawn order wraps to its start, row 2, and
        // prev from row 2 wraps back to that last row.
        assertEquals(2, press(screen, R.id.next));
        assertEquals(third, press(screen, R.id.prev));
    }

    @Test
    public void shuffleAndRepeatChoicesCarryBetweenTheScreens() {
        Audio536114 archive = open(Audio536114.class);
        // One shuffle click turns shuffle on, and one repeat click moves repeat from off to one
        // track; the stations screen opened next shows both in its menu.
        press(archive, R.id.indicator_shuffle, R.id.indicator_repeat);
        Audio536113 stations = open(Audio536113.class);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Pressing again on the other screen turns shuffle off and moves repeat on to all. The
        // reopened archive screen shows the same, so both screens read one stored choice.
        press(stations, R.id.indicator_shuffle, R.id.indicator_repeat);
        open(Audio536114.class);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleTurnedOnInTheOtherScreenShufflesTheReopenedList() throws Exception {
        station.start();
        Audio536114 archive = open(Audio536114.class);
        List<Integer> listOrder = Arrays.asList(0, 1, 2, 3, 4);
        List<Integer> played = listOrder;
        // A drawn order may follow the list by chance (1 in 24 at most): each round draws again.
        for (int round = 0; round < 4 && played.equals(listOrder); round++) {
            // Shuffle off: Folk Stations is left with its list saved in list order.
            Audio536113 first = open(Audio536113.class);
            host.await("the list", () -> titles(first).size() == 5);
            // The archive screen stays first in opened, so the screen just opened is the last
            // entry. Closing it with shuffle off leaves its list saved in list order.
            opened.remove(opened.size() - 1).pause().stop().destroy();
            host.run();
            // Shuffle is turned on from the other screen, so the reopened Folk Stations screen has
            // to pick it up from the shared choice.
            press(archive, R.id.indicator_shuffle);
            Audio536113 stations = open(Audio536113.class);
            host.await("the list", () -> titles(stations).size() == 5);
            host.row(stations, 0).performClick();
            host.run();
            // Starting on row 0 and pressing next four times records the five-row play order.
            played = new ArrayList<>(Collections.singletonList(press(stations)));
            for (int i = 0; i < 4; i++) {
                played.add(press(stations, R.id.next));
            }
            opened.remove(opened.size() - 1).pause().stop().destroy();
            host.run();
            // Shuffle goes off again, so the next round starts the way this one did.
            press(archive, R.id.indicator_shuffle);
        }
        assertNotEquals(listOrder, played);
    }

    @Test
    public void loadTurnsDownASavedListOlderThanTheMaximumAge() throws Exception {
        // A saved list stamped two days old (2 * 86400000 ms), holding one LIVE item titled Old.
        try (FileOutputStream out = host.app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
                    + ",\"id\":\"old\",\"items\":[{\"url\":\"u\",\"title\":\"Old\",\"source\":\"LIVE\"}]}").getBytes("UTF-8"));
        }
        listen(M113);
        // This LOAD sets a maximum age of one day, 86400000 ms. The 48-hour-old file exceeds it,
        // so the manager answers STALE.
        host.app.startService(new Intent(M113 + "action.LOAD", null, host.app, Audio536113_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        // The second LOAD comes from createLoadIntent, which sets no maximum age, and reads the
        // same file.
        host.app.startService(Audio536113_PlaylistManager.createLoadIntent(host.app, "old.json"));
        host.await("both loads", () -> heard.size() == 2);
        // No screen is open, so menu is null and the entries carry no spinner mark.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), heard);
        assertEquals(PlaylistStatus.FRESH, Audio536113_PlaylistManager.readStatus(host.app));
        assertEquals("Old", Audio536113_PlaylistManager.getPlaylist().getItem(0).title);
    }

    @Test
    public void afterCancelTheManagersReportLoadAndExpandAsCancelled() {
        Playlist template = new Playlist.PlaylistExpander("id", "name").build();
        Audio536113_PlaylistManager.setPlaylist(template);
        Audio536114_PlaylistManager.setCurrentPlaylist(template);
        for (Class<?> manager : Arrays.asList(Audio536113_PlaylistManager.class, Audio536114_PlaylistManager.class)) {
            String prefix = manager == Audio536113_PlaylistManager.class ? M113 : M114;
            listen(prefix);
            // CANCEL goes first and broadcasts nothing; every later LOAD or EXPAND is answered
            // with a CANCELLED error instead of running.
            for (String action : Arrays.asList("CANCEL", "LOAD", "EXPAND", "LOAD")) {
                host.app.startService(new Intent(prefix + "action." + action, null, host.app, manager)
                        .putExtra(EXTRA + "FILENAME", "none.json"));
            }
            // lastIndexOf above 0 means a second CANCELLED_LOADING entry has arrived, the one for
            // the final LOAD.
            host.await("the last load", () -> heard.lastIndexOf("ERROR CANCELLED_LOADING") > 0);
            assertEquals(manager.getName(), Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING",
                    "ERROR CANCELLED_LOADING"), heard);
            // The receiver is removed before the second manager so that its own receiver alone
            // fills heard. Nulling it keeps tearDown from unregistering it again.
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
            receiver = null;
            heard.clear();
        }
    }

    /** Opens the screen from its launcher entry; the host is not run, so a test can listen first. */
    private <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start, resume and visible, and its options
        // menu becomes the one listen reads.
        ActivityController<T> controller = Robolectric.buildActivity(type, Host.launcher(type)).setup();
        opened.add(controller);
        menu = shadowOf(controller.get()).getOptionsMenu();
        return controller.get();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // No mark when there is no screen menu or refresh item, " +" while the refresh
                // item's action view is expanded, and " -" otherwise.
                String spinner = menu == null || menu.findItem(R.id.refresh) == null ? ""
                        : menu.findItem(R.id.refresh).isActionViewExpanded() ? " +" : " -";
                // prefix.length() + 10 skips the prefix and the ten characters of "broadcast.".
                // For example, M113 + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND and
                // the spinner running becomes "PLAYLIST_NOT_LOADED NOT_FOUND +".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : "")
                        + spinner);
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter rows = Host.adapter(screen);
        // A screen without an adapter yet gives an empty list, so size checks passed to await stay
        // false until rows exist.
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
            titles.add(rows.getItem(i).title);
        }
        return titles;
    }

    /** Clicks the views, then returns the highlighted row (-1 for none). */
    private int press(Activity screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
            // Running the host after each click lets that click's work finish before the next
            // click.
            host.run();
        }
        int selected = -1;
        for (int i = 0; i < titles(screen).size(); i++) {
            if (host.row(screen, i).isSelected()) {
                selected = i;
            }
        }
        return selected;
    }
}
