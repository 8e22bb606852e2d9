/*
 * Exercises the track info dialog, context item 6, on both screens by looping over SCREENS. Live
 * rows get the song and listener stats from the station's status page, so tests set the station's
 * values or stop it. File rows get tags that tags and assetTags register with Robolectric's
 * metadata retriever under the source the screen will open. trackInfo chooses the item, info waits
 * for a dialog that has title_text, and texts reads its six fields, with null for hidden ones.
 * task reads each screen's running lookup, so tests can watch cancellation and repeated requests.
 */
package quavonix.folk.radio.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import quavonix.folk.radio.ws.station.StationServer;

/**
 * Track info (context menu group 6) on both screens: live streams with the station's status
 * page, bundled assets and remote files with their tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Per screen: its class, live row, remote file row, asset folder. */
    private static final Object[][] SCREENS = {
            {Audio536113.class, "Hillside Live", "Old River Ballad", "Audio536113/playlist_0"},
            {Audio536114.class, "Archive Live", "Morning Reel", "Audio536114/playlist_1"}};
    /**
     * Fields in the order texts returns them: title, artist, album, year, status-page stats,
     * description.
     */
    private static final int[] TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    private final StationServer station = new StationServer(8000, new File("stubs/station/www"));
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Audio536113's rows come from expanding the station's playlist.
        station.start();
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void liveShowsSongAndStationStats() throws Exception {
        station.setSongTitle("Fiddlers - Reel");
        station.setMaxListeners(5);
        station.setBitrate(96);
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8000/stream").openConnection();
        // Reading the stream keeps one listener connected, so the page reports 1 current listener,
        // 1 unique and a peak of 1.
        listener.getInputStream();
        try {
            for (Object[] screen : SCREENS) {
                Activity activity = open(screen).get();
                AudioItem item = trackInfo(activity, (String) screen[1]);
                // The title gains a blank line and the page's song. Artist, album and year are
                // hidden, and the stats show the set maximum of 5 and bitrate 96.
                assertArrayEquals(new String[]{item.title + "\n\nFiddlers - Reel", null, null, null,
                        "Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 5\n"
                                + "Bitrate: 96 kbps", item.description}, texts(info()));
            }
        } finally {
            // Released only after both screens, so the listener is counted for each.
            listener.disconnect();
        }
    }

    @Test
    public void liveWithoutStatusPageIsNotAskedAgain() throws Exception {
        for (Object[] screen : SCREENS) {
            Activity activity = open(screen).get();
            // Waits for the row while the station is still up, since Folk Stations gets its rows
            // from it.
            host.index(activity, (String) screen[1]);
            station.stop();
            AudioItem item = trackInfo(activity, (String) screen[1]);
            // Without a status page, only the item's title and description show.
            String[] expected = {item.title, null, null, null, null, item.description};
            assertArrayEquals(expected, texts(info()));
            // Even with the station back up, the url that gave no page is not asked again.
            station.start();
            trackInfo(activity, (String) screen[1]);
            // No lookup is started again for the url that gave no page, yet the dialog still
            // opens.
            assertNull(task(activity));
            info();
        }
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        for (Object[] screen : SCREENS) {
            // Tags are registered before opening, so they are in place when the screen reads the
            // asset.
            assetTags(screen);
            Activity activity = open(screen).get();
            AudioItem item = trackInfo(activity, "Tuning Note");
            // Worked example: on Folk Stations the title reads "Title Audio536113/playlist_0"; the
            // stats field stays hidden for a file.
            assertArrayEquals(new String[]{"Title " + screen[3], "Artist", "Album", "1999", null, item.description},
                    texts(info()));
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        for (Object[] screen : SCREENS) {
            Activity activity = open(screen).get();
            // Keyed by the row item's url, the source asked about for a remote file.
            tags(DataSource.toDataSource(trackInfoItem(activity, (String) screen[2]).url), screen[2]);
            AudioItem item = trackInfo(activity, (String) screen[2]);
            assertArrayEquals(new String[]{"Title " + screen[2], "Artist", "Album", "1999", null, item.description},
                    texts(info()));
        }
    }

    @Test
    public void unreadableTagsToastAndCloseProgress() throws Exception {
        for (Object[] screen : SCREENS) {
            Activity activity = open(screen).get();
            ShadowMediaMetadataRetriever.addException(
                    DataSource.toDataSource(trackInfoItem(activity, (String) screen[2]).url),
                    new IllegalArgumentException("not audio"));
            // Clears earlier toasts so the wait below sees only this lookup's toast.
            ShadowToast.reset();
            trackInfo(activity, (String) screen[2]);
            Dialog progress = ShadowDialog.getLatestDialog();
            host.await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // Dialog 3 is removed (Robolectric's removeDialog forgets it, dismissing nothing) and no
            // track info opens.
            assertNull(shadowOf(activity).getDialogById(3));
            // The progress dialog is still the latest, so no info dialog opened.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        for (Object[] screen : SCREENS) {
            Activity activity = open(screen).get();
            host.index(activity, (String) screen[1]);
            station.stop();
            AsyncTask<?, ?, ?> task;
            Dialog progress;
            // A station that takes the request and never answers.
            try (ServerSocket silent = new ServerSocket(8000)) {
                trackInfo(activity, (String) screen[1]);
                task = task(activity);
                assertNotNull(task);
                progress = ShadowDialog.getLatestDialog();
                // Cancelling the progress dialog cancels the task and clears the screen's field.
                progress.cancel();
                host.run();
                assertTrue(task.isCancelled());
                assertNull(task(activity));
            }
            // Once the socket closes, the request ends and the task reaches FINISHED, yet no info
            // dialog replaces the progress one.
            host.await("the lookup's end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void rotationKeepsTrackInfoOpen() throws Exception {
        for (Object[] screen : SCREENS) {
            assetTags(screen);
            ActivityController<? extends Activity> controller = open(screen);
            trackInfo(controller.get(), "Tuning Note");
            Dialog before = info();
            String[] shown = texts(before);
            // Recreation builds a new activity.
            controller.recreate();
            host.run();
            // Android shows again each managed dialog that was showing; Robolectric's ShadowActivity
            // keeps none across recreation, so the test does that part.
            controller.get().showDialog(2);
            Dialog after = ShadowDialog.getLatestDialog();
            assertNotSame(before, after);
            // The new dialog is a different object with the same texts, so the info survived
            // recreation.
            assertArrayEquals(shown, texts(after));
        }
    }

    @Test
    public void statusPageParse() {
        // A page without the comma list parses to null.
        assertNull(ShoutcastMetadata.parse("<html><body><h1>Stream offline</h1></body></html>"));
        // A non-numeric field, "many" in the max listeners place, also gives null.
        assertNull(ShoutcastMetadata.parse("<html><body>3,1,5,many,4,128,Song</body></html>"));
        ShoutcastMetadata good = ShoutcastMetadata.parse("<html><body>3,1,5,32,4,128,A &amp; B - Song, "
                + "with a comma</body></html>");
        // The six numbers are, in order, current listeners, server status, peak, max, unique
        // listeners and bitrate.
        assertArrayEquals(new int[]{3, 1, 5, 32, 4, 128}, new int[]{good.currentListeners, good.serverStatus,
                good.peakListeners, good.maxListeners, good.uniqueListeners, good.bitrate});
        // Everything after the sixth comma is the song title, with its commas kept and &amp;
        // decoded.
        assertEquals("A & B - Song, with a comma", good.getSongTitle());
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Object[] screen) {
        Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
        return host.open(type, Host.launcher(type), 0);
    }

    /** Tags for the screen's bundled asset (an asset's source is its descriptor and offset). */
    private void assetTags(Object[] screen) throws Exception {
        // Maps any descriptor to "asset@" plus its offset, so the source registered here matches
        // any descriptor opened on the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(screen[3] + "/sample.wav");
        tags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), screen[3]);
        // The key is a string, so closing this descriptor leaves the registration in place.
        fd.close();
    }

    private static void tags(DataSource source, Object name) {
        // The title carries name, so each source's tags can be told apart.
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title " + name);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static AsyncTask<?, ?, ?> task(Activity activity) {
        // Folk Stations keeps its lookup in trackInfoTask and Folk Archive in metadataTask; the
        // field is null when no lookup is running.
        return activity instanceof Audio536113 ? ((Audio536113) activity).trackInfoTask
                : ((Audio536114) activity).metadataTask;
    }

    /** Waits for the row titled so and returns its item. */
    private AudioItem trackInfoItem(Activity activity, String title) {
        int index = host.index(activity, title);
        return Host.adapter(activity).getItem(index);
    }

    /** Picks "Track info" in the row's context menu; returns the row's item. */
    private AudioItem trackInfo(Activity activity, String title) {
        int index = host.index(activity, title);
        host.choose(activity, index, 6);
        return Host.adapter(activity).getItem(index);
    }

    /** Waits for the track info dialog (the progress dialog is shown first). */
    private Dialog info() {
        host.await("track info", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text keeps the progress dialog from ending the wait.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's texts (TEXTS order), null for hidden ones. */
    private static String[] texts(Dialog dialog) {
        String[] texts = new String[TEXTS.length];
        for (int i = 0; i < TEXTS.length; i++) {
            TextView view = dialog.findViewById(TEXTS[i]);
            // Hidden fields read as null, whatever text they still hold.
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        return texts;
    }
}
