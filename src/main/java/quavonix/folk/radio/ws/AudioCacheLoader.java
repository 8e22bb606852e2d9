/*
 * Runs on the IntentService worker thread and handles one request at a time. It takes the file
 * name and the merge flag from the intent and parses the file into a map sized by
 * AudioCacheService.defaultCacheSize. The merge flag is not acted on here; it only travels with
 * the reply, so the receiver of LOADED can decide whether to merge the map or select it.
 */
package quavonix.folk.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a saved AudioCacheMap from the private file FILENAME and registers it with
 * AudioCacheService.registerCache(FILENAME, map) before replying with the local broadcast
 * "quavonix.folk.radio.ws.AudioCacheLoader.broadcast.LOADED". A missing file gives
 * FILE_NOT_FOUND, any other failure ERROR. Each reply carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST = "quavonix.folk.radio.ws.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "quavonix.folk.radio.ws.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        // An absent or empty name still gets an ERROR reply, with "" as FILENAME, so every request
        // that arrives with an intent yields one broadcast.
        if (fileName == null || fileName.length() == 0) {
            reply("ERROR", "", mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        InputStream in = null;
        try {
            // The existence check gives FILE_NOT_FOUND without throwing; the catch below covers a
            // file that disappears between this check and openFileInput.
            if (!getFileStreamPath(fileName).exists()) {
                reply("FILE_NOT_FOUND", fileName, mergeAndDelete);
                return;
            }
            in = openFileInput(fileName);
            map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
        catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }
        catch (Exception e) {
            // bad data, a read error, or a name with a path separator
            reply("ERROR", fileName, mergeAndDelete);
            return;
        }
        finally {
            // The stream is closed whether parsing succeeded or not; a failed close is ignored
            // because by then the map is already read or the request is already answered.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
        }
        // registered first: the service reads the map back with getCache when LOADED arrives
        AudioCacheService.registerCache(fileName, map);
        reply("LOADED", fileName, mergeAndDelete);
    }

    private void reply(String name, String fileName, boolean mergeAndDelete)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
