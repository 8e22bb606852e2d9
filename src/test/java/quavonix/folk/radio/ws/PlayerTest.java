/*
 * Exercises playback end to end through the real screens and `AudioService`, with Robolectric's
 * `ShadowMediaPlayer` standing in for the decoder. Each test first registers source durations or
 * failures, then opens a screen through `Host` and taps rows, buttons or menu items. It runs
 * `Host` so service commands are delivered, and advances the looper clock with `idle` to simulate
 * elapsed playback. Assertions check both service state and the labels, visibility and row
 * selection the screen shows. The station screen also needs a local `StationServer`, which is
 * started only by `openStations` and stopped after each test.
 */
package quavonix.folk.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavonix.folk.radio.ws.Host.text;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import quavonix.folk.radio.ws.station.StationServer;

/**
 * The player as the screens drive it: rows and transport controls go through AudioService, whose
 * MediaPlayer is Robolectric's shadow playing the sources each test registers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String REEL = "http://localhost:8000/songs/reel.mp3";
    private static final String BALLAD = "http://localhost:8000/songs/ballad.mp3";
    private static final String ARCHIVE = "http://localhost:8000/stream2";
    private static final String ASSET_13 = "Audio536113/playlist_0/sample.wav";
    private static final String ASSET_14 = "Audio536114/playlist_1/sample.wav";

    /**
     * JUnit builds a fresh instance per test, so each test also gets a fresh `Host` with its
     * statics reset.
     */
    private final Host host = new Host();
    private StationServer station;

    /**
     * Runs even when a test fails, so port 8000 is free for the next test that starts the server.
     */
    @After
    public void stopStation() {
        if (station != null) {
            station.stop();
        }
    }

    @Test
    public void tappingRowPlaysIt() throws Exception {
        register(95000, BALLAD);
        Activity screen = openStations(-1);
        host.row(screen, 3).performClick();
        host.run();
        assertEquals("Old River Ballad", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(95000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The 95000 ms duration becomes 95 s, shown as 1:35.
        assertEquals("1:35", text(screen, R.id.time_total));
        idle(2100);
        // After 2100 ms of looper time the whole-second label reads 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(host.row(screen, 3).isSelected());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() throws Exception {
        // Both sources get 60000 ms; the station list's auto-played row and the archive's row 1
        // play them.
        register(60000, ASSET_13, REEL);
        // The list is expanded after the service connects: the row plays once the list is there.
        Activity stations = openStations(4);
        host.await("the auto-played row", () -> service().isPlaying());
        assertEquals("Tuning Note", text(stations, R.id.track_title));
        assertTrue(host.row(stations, 4).isSelected());
        // The list is built before the service connects.
        Activity archive = host.open(Audio536114.class,
                Host.launcher(Audio536114.class).putExtra("AutoPlayTrack", 1), 3).get();
        assertEquals("Morning Reel", text(archive, R.id.track_title));
        assertTrue(service().isPlaying() && host.row(archive, 1).isSelected());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        register(95000, BALLAD);
        Activity screen = openStations(-1);
        host.row(screen, 3).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Old River Ballad " + BALLAD, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pausePausesAndPlayResumes() throws Exception {
        register(60000, REEL);
        Activity screen = host.open(Audio536114.class, 3);
        host.row(screen, 1).performClick();
        host.run();
        // Two seconds of play ensures the later check `at >= 2000` holds.
        idle(2000);
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service().isPaused());
        int at = service().getCurrentPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time label blinks: hidden after half a second, shown again
        // after a full second.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(at, service().getCurrentPosition());
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(1000);
        // The position must have advanced at least the 1000 ms just idled past the paused
        // position.
        assertTrue(at >= 2000 && service().getCurrentPosition() >= at + 1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPrevGoThroughTheService() throws Exception {
        // The archive list's rows 0 and 1 use these two sources; `next` and `prev` move between
        // them.
        register(60000, ARCHIVE, REEL);
        Activity screen = host.open(Audio536114.class, 3);
        host.row(screen, 0).performClick();
        host.run();
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Morning Reel", service().getTrackTitle());
        assertEquals("Morning Reel", text(screen, R.id.track_title));
        assertTrue(host.row(screen, 1).isSelected() && !host.row(screen, 0).isSelected());
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Archive Live", text(screen, R.id.track_title));
        assertTrue(service().isPlaying() && host.row(screen, 0).isSelected());
    }

    @Test
    public void archiveRowMenuPauseStopRestartActOnlyOnThePlayingRow() throws Exception {
        register(60000, REEL);
        Activity screen = host.open(Audio536114.class, 3);
        host.row(screen, 1).performClick();
        host.run();
        idle(2000);
        // Groups 16, 17 and 18 pause, stop and restart, as the checks on row 1 below show. On row
        // 2, which is not playing, none of them disturbs playback.
        for (int group : new int[]{16, 17, 18}) {
            host.choose(screen, 2, group);
            host.run();
            assertTrue(service().isPlaying() && service().getCurrentPosition() >= 2000);
        }
        host.choose(screen, 1, 18);
        host.run();
        // A restart puts the position back near zero from over 2000 ms.
        assertTrue(service().isPlaying() && service().getCurrentPosition() < 1000);
        host.choose(screen, 1, 16);
        host.run();
        assertTrue(service().isPaused());
        host.choose(screen, 1, 17);
        host.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        register(60000, REEL);
        Activity screen = host.open(Audio536114.class, 3);
        host.row(screen, 1).performClick();
        host.run();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // `fromUser` true makes the screen treat this as a drag and seek the service to 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals(30000, bar.getProgress());
        idle(2000);
        // The label runs on from the new position (its once-a-second refresh may be a tick behind).
        String shown = text(screen, R.id.time_current);
        assertTrue(shown, shown.equals("0:31") || shown.equals("0:32"));
    }

    @Test
    public void stopMenuItemStops() throws Exception {
        register(60000, REEL);
        Activity screen = host.open(Audio536114.class, 3);
        host.row(screen, 1).performClick();
        host.run();
        idle(3000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        // A stopped service reports position -1, and the screen clears the title and resets the
        // time.
        assertTrue(service().isStopped() && service().getCurrentPosition() == -1);
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndsByRepeatAndShuffle() throws Exception {
        // Every track lasts one second, so each `idle(1000)` ends the current track.
        register(1000, ARCHIVE, REEL, ASSET_14);
        Activity screen = host.open(Audio536114.class, 3);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat off: the next row plays, and nothing after the last.
        host.row(screen, 1).performClick();
        host.run();
        idle(1000);
        assertEquals("Tuning Note", text(screen, R.id.track_title));
        idle(1000);
        assertTrue(service().isStopped());
        assertEquals("", text(screen, R.id.track_title));
        // Repeat one: the same row again.
        repeat.performClick();
        host.row(screen, 1).performClick();
        host.run();
        idle(1000);
        assertTrue(service().isPlaying());
        assertEquals("Morning Reel", text(screen, R.id.track_title));
        // Repeat all: the first row after the last.
        repeat.performClick();
        host.row(screen, 2).performClick();
        host.run();
        idle(1000);
        assertEquals("Archive Live", text(screen, R.id.track_title));
        // Shuffle, repeat off: every row once, from the one playing, then stop.
        repeat.performClick();
        host.row(screen, 1).performClick();
        host.run();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        Set<String> played = new HashSet<>();
        // One title is recorded per second; three distinct titles mean no row repeated before the
        // stop.
        for (int i = 0; i < 3; i++) {
            played.add(service().getTrackTitle());
            idle(1000);
        }
        assertEquals(3, played.size());
        assertTrue(service().isStopped());
    }

    @Test
    public void failingTrackShowsError() throws Exception {
        register(60000, ARCHIVE);
        // Setting this source throws the `IOException`, whose message the screen shows in
        // brackets.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REEL), new IOException("refused"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // Half a second in, the player reports error values 1 and -1004, which the screen shows as
        // given.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(source(ASSET_14), broken);
        Activity screen = host.open(Audio536114.class, 3);
        // The source can't be set.
        host.row(screen, 1).performClick();
        host.run();
        assertEquals("Unable to play Morning Reel (refused)", text(screen, R.id.track_title));
        assertTrue(service().isStopped());
        // The player reports an error.
        host.row(screen, 2).performClick();
        host.run();
        idle(500);
        assertEquals("Unable to play Tuning Note (error 1/-1004)", text(screen, R.id.track_title));
        assertTrue(service().isStopped());
    }

    /**
     * The same instance the screens bind to and `Host` starts.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The server serves the station screen from the stub directory on port 8000, matching the URLs
     * above. The screen is awaited until its list shows five rows.
     */
    private Activity openStations(int autoPlay) throws IOException {
        station = new StationServer(8000, new File("stubs/station/www"));
        station.start();
        Intent launch = Host.launcher(Audio536113.class).putExtra("AutoPlayTrack", autoPlay);
        return host.open(Audio536113.class, launch, 5).get();
    }

    /**
     * Registers sources with the shadow player; an asset is told apart by its offset in the apk.
     */
    private void register(int durationMs, String... sources) throws IOException {
        for (String name : sources) {
            // The second `MediaInfo` argument is a preparation delay of zero.
            ShadowMediaPlayer.addMediaInfo(source(name), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    private DataSource source(String name) throws IOException {
        if (name.startsWith("http")) {
            return DataSource.toDataSource(name);
        }
        // Each open of an asset yields a new `FileDescriptor`, so the test and the app would never
        // produce matching keys. Mapping a descriptor to its offset instead gives the same key for
        // the same asset, since assets are told apart by where they start in the apk. The
        // transform is global and applies to later lookups too.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(name);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by the given time, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
