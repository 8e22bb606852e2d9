/*
 * Sets rows' ringtone, notification and alarm sounds through the context menu and checks the
 * outcome. setUp starts the station, installs Media as the "media" provider so media store inserts
 * land in a plain map, mounts external storage, grants the storage permission and keeps the action
 * of SetRingtoneService's latest broadcast in result. Tests that must stop early use started to
 * show the service was never started. Successful ones call assertSet, which waits for result and
 * then follows the default sound's uri into Media and the copied file. Context item 1 is ringtone,
 * 2 notification sound and 3 alarm sound.
 */
package quavonix.folk.radio.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import quavonix.folk.radio.ws.station.StationServer;

/**
 * The row's "ringtone", "notification sound" and "alarm sound" items: permission steps, then
 * SetRingtoneService copies the audio to the public folder and makes it the default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final StationServer station = new StationServer(8000, new File("stubs/station/www"));
    private Host host;
    private Media media;
    /**
     * Action of the latest RINGTONE_SET or ERROR broadcast; null until the service answers.
     */
    private String result;

    /**
     * The media store as this legacy (targetSdk 28) app sees it: a row keeps the _data path the app
     * gives. Robolectric's own FakeMediaProvider models scoped storage (it makes its own _data), and
     * Robolectric's external storage, a temp folder outside /storage, maps to the internal volume,
     * which it refuses.
     */
    public static class Media extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * The last id handed out; the pre-increment in insert makes the first row's id 1.
         */
        long id;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.put(++id, values);
            // The returned uri carries the new id, which row later parses back out.
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            int n = rows.size();
            // Removes every row whose _data equals args[0] and returns how many rows went.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(AudioColumns.DATA)));
            return n - rows.size();
        }
        /**
         * Looks a row up by the uri's trailing id; an unknown id gives null.
         */
        ContentValues row(Uri uri) { return rows.get(ContentUris.parseId(uri)); }
        @Override public String getType(Uri uri) { return row(uri).getAsString(AudioColumns.MIME_TYPE); }
        /**
         * Queries and updates are not modelled: no cursor is returned and no row changes.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        station.start();
        host = new Host();
        // Registering under the "media" authority routes media store uris to this Media instance,
        // which assertSet reads through media.row.
        media = Robolectric.setupContentProvider(Media.class, "media");
        // Mounted by default; unmountedStorageIsNotUsed unmounts it only after opening its screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted by default so no prompt appears; the prompt test denies it first.
        shadowOf(host.app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result = intent.getAction();
            }
        }, filter);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    @Test
    public void ringtoneFromAsset() throws Exception {
        // Archive row 2 is Tuning Note, a bundled asset.
        host.choose(host.open(Audio536114.class, 3), 2, 1);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE,
                "src/main/assets/Audio536114/playlist_1/sample.wav");
    }

    @Test
    public void notificationFromRemoteFile() throws Exception {
        // Stations row 3 is Old River Ballad, served by the station as songs/ballad.mp3.
        host.choose(host.open(Audio536113.class, 5), 3, 2);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                AudioColumns.IS_NOTIFICATION, "stubs/station/www/songs/ballad.mp3");
    }

    @Test
    public void alarmFromRemoteFile() throws Exception {
        // Archive row 1 is Morning Reel, served as songs/reel.mp3.
        host.choose(host.open(Audio536114.class, 3), 1, 3);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, AudioColumns.IS_ALARM,
                "stubs/station/www/songs/reel.mp3");
    }

    @Test
    public void liveEntryIsNotSet() {
        // Row 0 is the live stream Hillside Live, which is refused with a toast before any service
        // starts.
        host.choose(host.open(Audio536113.class, 5), 0, 1);
        assertEquals("Can't set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(started());
    }

    @Test
    public void unmountedStorageIsNotUsed() {
        Activity screen = host.open(Audio536113.class, 5);
        // Storage is unmounted after the screen is open, so the check happens when the alarm item
        // is chosen for row 4.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.choose(screen, 4, 3);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertFalse(started());
    }

    @Test
    public void noPhoneNoRingtoneItem() {
        Activity screen = host.open(Audio536114.class, 3);
        // Without a phone, the ringtone item is left out and the notification item stays.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = host.menu(screen, 2);
        assertNull(Host.item(menu, 1));
        assertNotNull(Host.item(menu, 2));
    }

    @Test
    public void storagePromptDenialSetsNothingGrantSets() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        Activity screen = host.open(Audio536114.class, 3);
        // Denied comes before granted because started looks at every service started so far; a
        // grant first would make the later denial look like a start.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            host.choose(screen, 2, 2);
            // Robolectric shows the permission request as an activity started for a result, here
            // with request code 2 and only the storage permission.
            ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(2, ask.requestCode);
            assertArrayEquals(new String[]{STORAGE},
                    ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, started());
        }
        // Only the granted round started the service, so this checks the sound it set.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                AudioColumns.IS_NOTIFICATION, "src/main/assets/Audio536114/playlist_1/sample.wav");
    }

    @Test
    public void writeSettingsScreenFirst() throws Exception {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS means the app may not change system settings, so
        // choosing ringtone first shows a dialog and starts nothing.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Activity screen = host.open(Audio536113.class, 5);
        host.choose(screen, 4, 1);
        assertFalse(started());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The positive button opens the system's write-settings screen for this package, with
        // request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:quavonix.folk.radio.ws", settings.intent.getDataString());
        // The op is allowed before the result returns, so the screen can go on to the service on
        // RESULT_OK.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Stations row 4 is Tuning Note, whose asset is Audio536113/playlist_0/sample.wav.
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, AudioColumns.IS_RINGTONE,
                "src/main/assets/Audio536113/playlist_0/sample.wav");
    }

    private boolean started() {
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private void assertSet(int type, String folder, String kind, String audio) throws Exception {
        host.await("the sound", () -> result != null);
        // An ERROR broadcast also ends the wait, and fails here.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull("no default sound", uri);
        ContentValues row = media.row(uri);
        // Worked example: for ballad.mp3 and the notifications folder, the copy is expected at the
        // public Notifications directory plus /ballad.mp3, and the row's _data must be exactly
        // that path.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), new File(audio).getName());
        assertEquals(file.getAbsolutePath(), row.getAsString(AudioColumns.DATA));
        assertTrue(row.getAsBoolean(kind));
        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(audio).toPath()), Files.readAllBytes(file.toPath()));
    }
}
