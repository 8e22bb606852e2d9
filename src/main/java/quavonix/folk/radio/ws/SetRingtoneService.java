/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type. setRingtone maps the type to a public folder and names the file after the
 * url's last path segment. copy fills that file from the asset or an HTTP body, and the file is
 * then registered in the media store and set as the default sound. Every failure, thrown or
 * returned, ends in one ERROR broadcast that echoes the item and type, and a failed copy's file is
 * deleted.
 */
package quavonix.folk.radio.ws;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a playlist item's audio (a bundled asset or a remote file) to the public ringtone,
 * notification or alarm folder, registers it with the media store and makes it the default sound
 * of that type. Sends the local broadcast RINGTONE_SET when done, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "quavonix.folk.radio.ws.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Used both for connecting and for each read wait, so a whole download can take well beyond
     * it.
     */
    static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // done stays false unless setRingtone returns true, so a null intent, a refused item and a
        // caught exception all send ACTION_ERROR; item and type live outside the try so the result
        // echoes whatever was read.
        boolean done = false;
        AudioItem item = null;
        int type = 0;
        try {
            if (intent != null) {
                item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
                done = setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot set the sound", e);
        }
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent matches only a
        // filter that contains all of its categories.
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_AUDIO_ITEM, item).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Only the three single types map to a folder; a missing type (0) or a combined mask such
        // as TYPE_ALL leaves directory null, and the item is refused below.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if (item == null || item.source == null || item.source.isLive() || !item.isPlayable() || directory == null) {
            return false;
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; isDirectory below decides, which covers both an
        // existing folder and a failed creation.
        dir.mkdirs();
        if (name == null || name.length() == 0 || !dir.isDirectory()) {
            return false;
        }
        File file = new File(dir, name);
        // copied starts false so that when copy throws, the finally still deletes the partial file
        // before the exception reaches onHandleIntent.
        boolean copied = false;
        try {
            copied = copy(item, folder, file);
        } finally {
            if (!copied) {
                file.delete();
            }
        }
        if (!copied) {
            return false;
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Picks the internal or external audio table according to where the path lies.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before is registered again rather than twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            return false;
        }
        // If the platform refuses to write the setting it throws, and onHandleIntent reports that
        // as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies the asset (folder/url, or url alone without a folder) or the remote file into file.
     */
    private boolean copy(AudioItem item, String folder, File file) throws IOException {
        // The input is opened before the try, so a failure to open the asset or to connect throws
        // before any output exists; the caller still deletes the target.
        InputStream in;
        HttpURLConnection connection = null;
        // Assets are read from folder/url: folder audio with url reel.mp3 gives audio/reel.mp3; a
        // null or empty folder uses the url alone.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            // A code such as 404 returns false after disconnecting, and setRingtone then deletes
            // the target file.
            if (code < 200 || code > 299) {
                connection.disconnect();
                return false;
            }
            in = connection.getInputStream();
        }
        // The outer finally closes the input and disconnects on every path; the inner one closes
        // the output before true is returned, so the file is complete before the media store sees
        // it.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return true;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type != null) {
            return type;
        }
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "wav":
                return "audio/x-wav";
            case "m4a":
                return "audio/mp4";
            default:
                return "audio/*";
        }
    }
}
