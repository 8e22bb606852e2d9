/*
 * Runs as a queued IntentService. onStartCommand puts the service in the foreground on API 26 and
 * up before queuing the intent. onHandleIntent then checks the extras and finds the cache map: the
 * live one from AudioCacheService, else the saved file, else an empty map. It marks the key
 * finished, writes the map back through AudioCacheSaver.save and answers with one local broadcast,
 * SAVED or ERROR. onDestroy drops the foreground state once the queue has drained.
 */
package quavonix.folk.radio.ws;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;

/**
 * Action SET_DOWNLOADED: marks KEY completed and DOWNLOADED in the saved cache named
 * AUDIO_CACHE_FILENAME (not the current one) and saves that cache to its private file. The map is
 * the one registered with AudioCacheService under that name, else the one read from the file,
 * else a new one. Replies with the local broadcast
 * "quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.SAVED" (KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT echoed) or ERROR (KEY). Started with ContextCompat.startForegroundService, so on
 * API 26+ it runs in the foreground until its queue is done.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * This is the only action handled; an intent with any other action is dropped without a reply.
     */
    public static final String ACTION_SET_DOWNLOADED = "quavonix.folk.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED";

    // foreground notification id, distinct from AudioCacheSaver's and AudioCacheService's
    static final int NOTIFICATION_ID = 5361102;

    private static final String BROADCAST = "quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "quavonix.folk.radio.ws.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Called on the main thread for every start, before the intent joins the worker queue, so the
     * foreground notification is up at once for each request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID,
                AudioCacheSaver.buildCacheNotification(this, R.string.status_downloading));
        }
        // The superclass queues the intent for onHandleIntent and supplies the return value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // IntentService stops itself once its queue is empty
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null or foreign intent gets no broadcast at all, not even ERROR.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        // A missing key or cache file name cannot address an entry, so the caller hears ERROR;
        // replyError turns a null key into an empty one.
        if (key == null || key.length() == 0 || fileName == null || fileName.length() == 0) {
            replyError(key);
            return;
        }
        try {
            // The map AudioCacheService holds for this name comes first, so its in-memory state is
            // updated rather than a copy read from disk.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = readSaved(fileName);
            }
            // Completed and DOWNLOADED are set together; any exception from here to the end of the
            // save, including a failed read, becomes an ERROR reply and no SAVED is sent.
            map.setCompleted(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The save runs on the worker thread, so SAVED goes out only after it returns.
            AudioCacheSaver.save(this, map, fileName, fileName + ".updating");
        }
        catch (Exception e) {
            replyError(key);
            return;
        }
        // SAVED carries the request's own extras back for the listener; AUTOPLAY defaults to false
        // when the request had none.
        Intent reply = new Intent(BROADCAST + "SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        reply.putExtra(EXTRA + "PATH", path);
        reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The pending intent is copied only when present, so the reply lacks the extra rather than
        // holding null.
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // the map saved in the private file fileName, or a new one when there is no such file
    private AudioCacheMap readSaved(String fileName) throws Exception
    {
        // With no saved file yet, a fresh map sized by AudioCacheService.defaultCacheSize is used,
        // so the first finished download is still recorded.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        // The stream is closed in finally, whether AudioCacheMap.read returns or throws.
        InputStream in = openFileInput(fileName);
        try {
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
        finally {
            in.close();
        }
    }

    /**
     * ERROR carries only the key, and it always has one, empty when the request had none.
     */
    private void replyError(String key)
    {
        Intent reply = new Intent(BROADCAST + "ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key != null ? key : "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
