/*
 * Saves a registered cache map off the main thread. For each intent, AudioCacheService.getCache
 * looks up the map by name, save writes it to FILENAME + ".saving", syncs it and renames it over
 * FILENAME, and reply broadcasts the outcome. On API 26 and later each start first promotes the
 * service to the foreground with a low-importance notification, and onDestroy removes that
 * notification once the queue drains. save and buildCacheNotification are static so that
 * AudioCacheUpdater can reuse them.
 */
package quavonix.folk.radio.ws;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to the private
 * file FILENAME, through a temporary file that is renamed over it. Replies with the local broadcast
 * "quavonix.folk.radio.ws.AudioCacheSaver.broadcast.SAVED" or ERROR (also when no map is
 * registered), each with FILENAME. Started with ContextCompat.startForegroundService, so on API
 * 26+ it runs in the foreground until its queue is done.
 */
public class AudioCacheSaver extends IntentService
{
    // foreground notification id; AudioCacheService uses R.id.audio_download_notification
    static final int NOTIFICATION_ID = 5361101;

    private static final String BROADCAST = "quavonix.folk.radio.ws.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "quavonix.folk.radio.ws.extra.";
    private static final String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This is called on every start, not just the first; calling startForeground again
            // with the same id only updates the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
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
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        if (fileName == null || fileName.length() == 0) {
            reply("ERROR", "");
            return;
        }
        // write copies the map under the map's own lock, so changes that other threads make during
        // a save are picked up by the next save.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            reply("ERROR", fileName);
            return;
        }
        try {
            // One fixed temporary name works here because IntentService handles one intent at a
            // time, so two saves by this service never write it together.
            save(this, map, fileName, fileName + ".saving");
            reply("SAVED", fileName);
        }
        catch (Exception e) {
            reply("ERROR", fileName);
        }
    }

    /**
     * Writes map to the private file fileName through the private file tempName, renamed over it.
     * Shared with AudioCacheUpdater, which passes its own temporary name.
     */
    static void save(Context context, AudioCacheMap map, String fileName, String tempName) throws IOException
    {
        File temp = context.getFileStreamPath(tempName);
        File target = context.getFileStreamPath(fileName);
        FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            map.write(out);
            // sync forces the data to the storage device before the rename, so the renamed file
            // does not rest on buffered writes.
            out.getFD().sync();
        }
        catch (IOException e) {
            // On a failed write the temporary file is closed and deleted, so no partial file is
            // left and the target is untouched.
            out.close();
            temp.delete();
            throw e;
        }
        out.close();
        // If the first rename fails, the old target is deleted and the rename is tried once more;
        // if that also fails, the temporary file is deleted and IOException is thrown.
        if (!temp.renameTo(target)) {
            target.delete();
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Cannot rename " + temp.getPath() + " to " + target.getPath());
            }
        }
    }

    /**
     * The small notification of a foreground cache service, on channel "audio_cache" (created
     * here when missing). Shared with AudioCacheUpdater.
     */
    static Notification buildCacheNotification(Context context, int titleRes)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; later calls find it and reuse it as it is.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
                // Secret visibility keeps the notification off the lock screen, and lights and
                // vibration are turned off to match its low importance.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(titleRes))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    private Notification buildNotification()
    {
        // The channel's name string is also used as the notification title.
        return buildCacheNotification(this, R.string.audio_manager_notification_channel);
    }

    private void reply(String name, String fileName)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
