/*
 * Exercises AudioCacheService and AudioCacheMap through screens, the local station server on port
 * 8000 and local broadcasts. setUp mounts external storage, starts the server and records every
 * cache broadcast as a string in events. Tests then wait for an event with host.await and check
 * files, notifications and cache items. statuses() pulls one uri's status sequence out of events,
 * and choose() triggers a context-menu group on a row found by its title.
 */
package quavonix.folk.radio.ws;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quavonix.folk.radio.ws.station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * BALLAD and REEL are urls the station serves; the first test compares the ballad download
     * with stubs/station/www/songs/ballad.mp3.
     */
    private static final String BALLAD = "http://localhost:8000/songs/ballad.mp3";
    private static final String REEL = "http://localhost:8000/songs/reel.mp3";
    /**
     * The cache file name the screens share; a screen's own cache file is merged into it.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * AC prefixes the service's actions and broadcasts, and X prefixes its extras.
     */
    private static final String AC = "quavonix.folk.radio.ws.AudioCache.";
    private static final String X = "quavonix.folk.radio.ws.extra.";

    private final StationServer station = new StationServer(8000, new File("stubs/station/www"));
    /**
     * A copy-on-write list keeps iteration in statuses() free of ConcurrentModificationException
     * if an event is added meanwhile.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Host host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage; refusedDownloadsLeaveNoFileAndNoNotification later sets
        // MEDIA_REMOVED to see a download refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Unlike AppStart, a taken port fails the test here.
        station.start();
        host = new Host();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter(AC + "broadcast.STATUS_CHANGE");
        for (String action : asList("ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR")) {
            filter.addAction(AC + "broadcast." + action);
        }
        // An intent carrying categories matches only a filter that lists all of them, so the
        // filter lists CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, leaving a name such as DOWNLOADED or STATUS_CHANGE.
                String action = intent.getAction().substring(AC.length() + "broadcast.".length());
                String key = intent.getStringExtra(X + "FROM_URI");
                key = key != null ? key : intent.getStringExtra(X + "FILENAME");
                events.add(action.equals("STATUS_CHANGE")
                        ? intent.getStringExtra(X + "STATUS") + ":" + intent.getStringExtra(X + "FILE")
                        : action + " " + key);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping after each test frees port 8000 for the next setUp.
        station.stop();
    }

    @Test
    public void downloadFetchesTheFileShowingProgressAndStatuses() throws Exception {
        // The throttle is set before the screen opens, so the download runs under it while its
        // progress is polled.
        station.setThrottle(10000);
        Audio536113 screen = host.open(Audio536113.class, 5);
        choose(screen, "Old River Ballad", 12);
        host.await("progress in the notification", () -> {
            // Each poll advances the main looper by 100 ms so that posted notification updates
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        host.await("the download", () -> events.contains("DOWNLOADED " + BALLAD));
        // Exactly these statuses, in this order, with none repeated or missing.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(events, BALLAD));
        File file = new File(host.service(AudioCacheService.class).getCachedPath(BALLAD));
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/www/songs/ballad.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Downloading it again finds it in the cache and leaves no notification up.
        choose(screen, "Old River Ballad", 12);
        host.run();
        // The repeated choice ends in ALREADY_IN_CACHE rather than a new download.
        assertTrue(events.contains("ALREADY_IN_CACHE " + BALLAD));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        Audio536113 screen = host.open(Audio536113.class, 5);
        // Only the cached file is known to the player: the remote url would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.service(AudioCacheService.class)
                .getCachedPath(BALLAD)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(screen, "Old River Ballad", 11);
        AudioService player = host.service(AudioService.class);
        host.await("playing", player::isPlaying);
        // Playing was preceded by a download of the remote file.
        assertTrue(events.contains("DOWNLOADED " + BALLAD));
        assertEquals("Old River Ballad", player.getTrackTitle());

        // Once it is cached, the same choice plays it again without a download.
        choose(screen, "Old River Ballad", 17);
        host.run();
        // Playback must be stopped here so that the replay below proves itself through isPlaying.
        assertFalse(player.isPlaying());
        choose(screen, "Old River Ballad", 11);
        host.await("playing the cached file", player::isPlaying);
        assertTrue(events.contains("ALREADY_IN_CACHE " + BALLAD));
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() {
        station.setThrottle(1000);
        Audio536113 screen = host.open(Audio536113.class, 5);
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(screen, "Old River Ballad", 12);
        cache.downloadDefault(REEL);
        // Waiting for BALLAD to be DOWNLOADING leaves REEL still queued behind it when both are
        // cancelled.
        host.await("the download to start", () -> statuses(events, BALLAD).contains("DOWNLOADING"));
        choose(screen, "Old River Ballad", 13);
        cache.cancelDownload(REEL);
        host.await("both cancelled", () -> statuses(events, BALLAD).contains("CANCELLED")
                && statuses(events, REEL).contains("CANCELLED"));
        // REEL never reached DOWNLOADING, so the queued entry was dropped before it ran.
        assertEquals(asList("QUEUED", "CANCELLED"), statuses(events, REEL));
        String path = cache.getCachedPath(BALLAD);
        // Neither the finished file nor a .part file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedDownloadsLeaveNoFileAndNoNotification() {
        host.open(Audio536113.class, 5);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String page = "http://localhost:8000/7.html";
        // download accepts the status page url and returns true, yet the transfer ends in ERROR.
        assertTrue(cache.download(page, false, false, null));
        host.await("the error", () -> statuses(events, page).contains("ERROR"));
        assertFalse(new File(cache.getCachedPath(page)).exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the request is refused at once by returning false, and no
        // notification appears.
        assertFalse(cache.download(BALLAD, false, false, null));
        host.run();
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        Audio536114 screen = host.open(Audio536114.class, 3);
        choose(screen, "Morning Reel", 12);
        host.await("the download", () -> events.contains("DOWNLOADED " + REEL));
        File file = new File(host.service(AudioCacheService.class).getCachedPath(REEL));
        assertTrue(file.exists());
        choose(screen, "Morning Reel", 19);
        host.await("the delete", () -> events.contains("DELETED " + REEL));
        assertFalse(file.exists());
        // Deleting clears the map's record as well as the file.
        assertFalse(host.service(AudioCacheService.class).hasCachedFile(REEL));
    }

    @Test
    public void playedDownloadResumesWhereItStoppedAndRestartResetsIt() {
        Audio536113 screen = host.open(Audio536113.class, 5);
        AudioCacheService cache = host.service(AudioCacheService.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedPath(BALLAD)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(screen, "Old River Ballad", 12);
        host.await("the download", () -> events.contains("DOWNLOADED " + BALLAD));
        AudioService player = host.service(AudioService.class);
        choose(screen, "Old River Ballad", 15);
        host.await("playing", player::isPlaying);
        // Idling 5 s of main-looper time lets the shadow player's position advance, which gives
        // the saved value of at least 5000 below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(screen, "Old River Ballad", 17);
        host.run();
        // The position saved when playback stopped.
        int saved = cache.getCacheItem(BALLAD).playbackPosition;
        assertTrue("saved " + saved, saved >= 5000);
        choose(screen, "Old River Ballad", 15);
        host.await("playing again", player::isPlaying);
        assertTrue(player.getCurrentPosition() >= saved);

        choose(screen, "Old River Ballad", 18);
        host.run();
        // The restart choice sets the saved position to 0 and puts the player back near the start.
        assertEquals(0, cache.getCacheItem(BALLAD).playbackPosition);
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void cacheMapSurvivesAServiceRestart() {
        AudioCacheService first = host.service(AudioCacheService.class);
        first.selectCache(SHARED);
        first.downloadDefault(BALLAD);
        host.await("the download", () -> events.contains("DOWNLOADED " + BALLAD));
        // Saving goes through the service's SAVE_CACHE action with the file name as FILENAME, and
        // a SAVED broadcast answers it.
        host.app.startService(new Intent(AC + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "FILENAME", SHARED));
        host.await("the save", () -> events.contains("SAVED " + SHARED));
        first.onDestroy();
        // A new process has no maps in memory.
        AudioCacheService.registerCache(SHARED, null);

        // A fresh instance must read the map from the file, since the registry was cleared.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.selectCache(SHARED);
        host.await("the load", () -> events.contains("LOADED " + SHARED));
        assertTrue(second.hasCachedFile(BALLAD));
        // The status is persisted, not only the presence of the file.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getCacheItem(BALLAD).status);
    }

    @Test
    public void itemsOfTheUnnamedMapGoIntoTheFirstSelectedCache() throws Exception {
        // Capacity 8 with no eviction listener; its write() output is what the shared file holds.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setPlaybackPosition(BALLAD, 1234);
        try (OutputStream out = host.app.openFileOutput(SHARED, Context.MODE_PRIVATE)) {
            saved.write(out);
        }
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Set before any cache is selected, so it lands in the unnamed map.
        cache.setPlaybackPosition(REEL, 4321);
        cache.selectCache(SHARED);
        host.await("the load", () -> events.contains("LOADED " + SHARED));
        // Both the unnamed map's item and the file's item end up in the selected cache.
        assertEquals(4321, cache.getCacheItem(REEL).playbackPosition);
        assertEquals(1234, cache.getCacheItem(BALLAD).playbackPosition);
    }

    @Test
    public void screenMergesItsOwnCacheFileIntoTheSharedOneAndDeletesIt() throws Exception {
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setPlaybackPosition(REEL, 4321);
        try (OutputStream out = host.app.openFileOutput("Audio536114_cache.dat", Context.MODE_PRIVATE)) {
            own.write(out);
        }
        host.open(Audio536114.class, 3);
        File file = host.app.getFileStreamPath("Audio536114_cache.dat");
        // The merge is awaited; the file's deletion marks its end.
        host.await("the merged file deleted", () -> !file.exists());
        assertEquals(4321, host.service(AudioCacheService.class).getCacheItem(REEL).playbackPosition);
        // The merged value is in both the service's current map and the registry's shared map.
        assertEquals(4321, AudioCacheService.getCache(SHARED).getPlaybackPosition(REEL));
    }

    @Test
    public void fullMapEvictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each eviction's uri and delete result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        for (String uri : asList(BALLAD, REEL)) {
            File file = new File(map.getPath(uri));
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            map.setCompleted(uri, true);
        }
        // Reading BALLAD makes it the most recently used item, leaving REEL the oldest.
        map.getStatus(BALLAD);
        // A third item overflows capacity 2, so REEL is evicted and its file is deleted with
        // result true.
        map.setStatus("http://localhost:8000/songs/new.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(asList(REEL + " true"), deleted);
        assertFalse(map.contains(REEL) || new File(map.getPath(REEL)).exists());
        assertTrue(map.hasFile(BALLAD) && new File(map.getPath(BALLAD)).exists());
    }

    private static List<String> statuses(List<String> events, String uri) {
        List<String> statuses = new ArrayList<>();
        for (String event : events) {
            // Matching ":"+uri skips the action-and-uri events, whose separator is a space.
            if (event.endsWith(":" + uri)) {
                statuses.add(event.substring(0, event.indexOf(':')));
            }
        }
        return statuses;
    }

    /** Picks the context menu item of the group on the row titled so. */
    private void choose(Activity screen, String title, int group) {
        host.choose(screen, host.index(screen, title), group);
    }
}
