/*
 * Keeps one current AudioCacheMap of audio downloads and runs the helper services around it:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read named maps,
 * and AudioCacheUpdater patches a map that is no longer current. Requests arrive as onStartCommand
 * intents or as direct AudioCacheApi calls, and replies come back as local broadcasts that four
 * inner receivers turn into map updates and AudioCache broadcasts for the UI. The name fields
 * currentFilename, loadingFilename, savingFilename and queuedFilename block a second load or save
 * of the same name. pendingUrls and activeDownloads track downloads so the foreground notification
 * ends, and a save runs, when the last one finishes. The map counts as dirty while lastChangeTime
 * is later than lastSaveTime, and a static registry keyed by file name keeps maps so a later
 * switch back to a name can reuse the in-memory map.
 */
package quavonix.folk.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles AudioCacheLoader replies. A reply changes state only when its name matches the
     * current map, the load in progress, or a merge-and-delete request, so replies for a name the
     * service has moved away from are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
    	    // We have received some information from AudioCacheLoader
    	    // Let's see if we can help
            String action = intent.getAction();
            if ("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.MERGE_AND_DELETE", false);
                    // mergeAndDelete never starts a request for the current name, so these replies
                    // go to mergeAndDeleteCache and skip the load bookkeeping.
                    if (mergeAndDelete) {
                        mergeAndDeleteCache(audioCacheFileName);
                    }
                    else if (audioCacheFileName.equals(currentFilename)) {
                        // switchCache finds the map registered under this name; if that is a
                        // different map from the current one, the current map's items merge into
                        // it before it becomes current.
                        switchCache(audioCacheFileName, true);
                        // The queued load for this name has just finished, so the queue is
                        // cleared; otherwise a later saver reply would start the same load again.
                        if (audioCacheFileName.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // touch the data of the current map so that it will be rewritten
                        // on exit if appropriate
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFileName);
                        loadingFilename = "";
                    }
                    else if (audioCacheFileName.equals(loadingFilename)) {
                        // A load for a cache left meanwhile is dropped, but frees its name.
                        loadingFilename = "";
                    }
                }
            }
            else if ("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
                // Only the load in progress is reported as cancelled; a stale reply changes
                // nothing.
                if (audioCacheFileName != null && audioCacheFileName.equals(loadingFilename)) {
                    broadcastCancelled(audioCacheFileName);
                    loadingFilename = "";
                }
            }
            else if ("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete request the missing file is recorded in preferences, so
                // later mergeAndDelete calls for this name return at once through isNotFound.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, audioCacheFileName);
                }
                else {
                    if (audioCacheFileName != null && audioCacheFileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete is dropped without marking the name, so a later
                // mergeAndDelete call for it tries again.
                if (!mergeAndDelete) {
	                if (audioCacheFileName != null && audioCacheFileName.equals(loadingFilename))
	                {
	                    broadcastError();
	                    loadingFilename = "";
	                }
                }
            }
        }    		
    }

    /**
     * Handles AudioCacheSaver replies. Every outcome frees savingFilename and starts any load that
     * was queued. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the map stays dirty
     * and the next saveIfChanged saves it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
    	    // We have received a SAVED from the AudioCacheSaver
    	    // Let's see if we can help
            String action = intent.getAction();
            if ("quavonix.folk.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
                // Only the save in progress counts. Example: the save starts at 1000 ms, so
                // saveStartTime is 1000; a status change comes at 1200, and SAVED arrives at 1500.
                // lastSaveTime becomes 1000, 1200 > 1000, so the map is still dirty and saves
                // again.
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFilename)) {
                    // From here isDirty reports false until a status change made after the save
                    // started moves lastChangeTime past that time.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(audioCacheFileName);
                    savingFilename = "";
                    // startLoader clears queuedFilename only when it actually starts a load. The
                    // explicit clear covers the case where the name was already loading and
                    // startLoader did nothing.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                    	startLoader(queuedFilename);
                    	queuedFilename = "";
                    }
                }
            }
            else if ("quavonix.folk.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFilename)) {
                    broadcastCancelled(audioCacheFileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                    	startLoader(queuedFilename);
                    	queuedFilename = "";
                    }
                }
            }
            else if ("quavonix.folk.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                    	startLoader(queuedFilename);
                    	queuedFilename = "";
                    }
                }
            }
        }    		
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished while their map was not
     * current (see the forwarding in FileDownloaderReceiver). A still-tracked download is released
     * here the same way FileDownloaderReceiver releases one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
    	    // We may have received a SAVED from the AudioCacheUpdater
            String action = intent.getAction();
            if ("quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the downloaded URI under KEY; a reply without it cannot be
                // matched to anything.
                String uri = intent.getStringExtra("quavonix.folk.radio.ws.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("quavonix.folk.radio.ws.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", false);
                // The updater intent carries all the downloader's extras, so an autoplay request
                // made in download can be fired here.
                if (autoplay) {
                    PendingIntent startIntent = intent.getParcelableExtra("quavonix.folk.radio.ws.extra.AUTOPLAY_INTENT");
                    if (startIntent != null) {
                        try {
                            startIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // When the current map does not hold the URI, the DOWNLOADED handler leaves it in
                // pendingUrls, so the counter is lowered here instead. When the URI is not
                // tracked, only the DOWNLOADED broadcast is sent.
                if (isDownloading(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        // pendingUrls goes back to null when empty, and null means no downloads
                        // are tracked.
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
					broadcastDownloaded(uri, toPath);
                    // Example: two downloads raise activeDownloads to 2. The first reply drops it
                    // to 1 and keeps the foreground state; the second drops it to 0, which saves a
                    // dirty map and leaves the foreground state, removing the notification. The
                    // clamp keeps an extra reply from pushing the count below 0.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(uri, toPath);
                }
            }
            else if ("quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("quavonix.folk.radio.ws.extra.KEY");
                // A cancelled or failed update releases a tracked download but sends no DOWNLOADED
                // broadcast.
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("quavonix.folk.radio.ws.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply updates the current map when it was requested for
     * the current map's name, or when the current map already holds the URI. Finished downloads
     * for another map are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
    	    // We have received some information from FileDownloader
    	    // Let's see if we can help
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.AUDIO_CACHE_FILENAME");
            // download stamps each request with the current name at that time, so after a switch
            // to another map this is false for requests made before the switch.
            boolean onCurrentCache = (audioCacheFileName != null && audioCacheFileName.equals(currentFilename));
            if ("quavonix.folk.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.folk.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrentCache || currentCache.contains(fromUri))) {
                    String toFile = intent.getStringExtra("quavonix.folk.radio.ws.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // pendingUrls is a set, so a URI already tracked by download is not added
                    // twice, and activeDownloads is not raised here.
                    trackDownload(fromUri);
                    // Broadcast DOWNLOADING (useful when listening to the UI adapter)
                    broadcastDownloading(fromUri, toFile);
                }
            }
            if ("quavonix.folk.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.folk.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // first check if we have a local current instance to update
                    if (onCurrentCache || currentCache.contains(fromUri)) {
                        String toFile = intent.getStringExtra("quavonix.folk.radio.ws.extra.TO_PATH");
                        currentCache.setCompleted(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
    					boolean autoplay = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", false);
    					if (autoplay) {
    						PendingIntent startIntent = intent.getParcelableExtra("quavonix.folk.radio.ws.extra.AUTOPLAY_INTENT");
    						if (startIntent != null) {
    							try {
    								startIntent.send();
    							} catch (PendingIntent.CanceledException e) {
    							}
    						}
    					}
                        // did we have a download pending here?
                        boolean stopForeground = (onCurrentCache || isDownloading(fromUri));
                        if (pendingUrls != null) {
                        	pendingUrls.remove(fromUri);
                        	if (pendingUrls.isEmpty()) {
                        		pendingUrls = null;
                        	}
                        }
                        // Broadcast DOWNLOADED
                        broadcastDownloaded(fromUri, toFile);
                        // The counter is lowered only for a download this service counted. A URI
                        // that is neither on the current name nor tracked leaves activeDownloads
                        // as it is.
                        if (stopForeground) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // when not on the current cache, send the download to the AudioCacheUpdater
                    // which will open, update, and save the named AudioCacheMap
                    // without touching the current or visible one
                    if (!onCurrentCache) {
                        String toFile = intent.getStringExtra("quavonix.folk.radio.ws.extra.TO_PATH");
                        // The updater needs the map name, the URI and the file path, so nothing is
                        // forwarded unless all three are non-empty.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                        	&& fromUri != null && !fromUri.isEmpty()
                        	&& toFile != null && !toFile.isEmpty()) {
                            Intent updaterIntent = new Intent("quavonix.folk.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED", 
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                            	// The original extras, including any autoplay request, go along,
                            	// and the three keys the updater reads are then set explicitly.
                            	updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("quavonix.folk.radio.ws.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("quavonix.folk.radio.ws.extra.KEY", fromUri);
                            updaterIntent.putExtra("quavonix.folk.radio.ws.extra.PATH", toFile);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("quavonix.folk.radio.ws.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.folk.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrentCache || currentCache.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long soFar = intent.getLongExtra("quavonix.folk.radio.ws.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("quavonix.folk.radio.ws.extra.TOTAL_BYTES", 0);
                    String toFile = intent.getStringExtra("quavonix.folk.radio.ws.extra.TO_PATH");
                    if (toFile == null) {
                        toFile = "";
                    }
                    else {
	                    // Only the file name is shown in the notification. Example:
	                    // "/cache/track.mp3" gives "track.mp3", "C:\cache\track.mp3" gives
	                    // "track.mp3" through the backslash search, and a name with no separator
	                    // is kept whole.
	                    int p = toFile.lastIndexOf('/');
	                    // If not found, try the Windows separator
	                    if (p < 0) {
	                        p = toFile.lastIndexOf('\\');
	                    }
	                    if (p >= 0) {
	                        toFile = toFile.substring(p + 1);
	                    }
                    }
                    // The shared builder keeps its title and flags; only the text and progress
                    // change on each update.
                    Notification notification = getNotificationBuilder()
                        .setContentText(toFile)
                        .setProgress((int) total, (int) soFar, false)
                        .build();
                    // This uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification,
                        notification);
                }
            }
            if ("quavonix.folk.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.folk.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrentCache || currentCache.contains(fromUri))) {
                    // The item is marked CANCELLED even when the download was not counted; only a
                    // counted download lowers activeDownloads.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (onCurrentCache || isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("quavonix.folk.radio.ws.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quavonix.folk.radio.ws.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrentCache || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("quavonix.folk.radio.ws.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's message goes in the FILE extra here, while
                        // broadcastErrorMessage puts a message in ERROR_MESSAGE and the URI in
                        // FILE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("quavonix.folk.radio.ws.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (onCurrentCache || isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }    		
    }

    /**
     * Built on first use by getNotificationBuilder and reused for every download and progress
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Milliseconds of the last status change in the current map; isDirty compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the latest save started; it becomes lastSaveTime when that save's SAVED reply arrives,
     * so changes made during the save still count as unsaved.
     */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised once by each download call that starts FileDownloader, and lowered by the first reply
     * that ends a tracked download. At 0 the service saves and leaves the foreground state.
     */
    private int activeDownloads;
    private StatusListener externalListener;
    /**
     * In these name fields an empty string means no map, load or save.
     */
    private String currentFilename = "";
    private String savingFilename;
    private String loadingFilename;
    private String queuedFilename = "";
    /**
     * URIs with a download in flight; null rather than empty when there are none.
     */
    private Set<String> pendingUrls;
    LocalBroadcastManager broadcastManager;
	
    /**
     * Given to every map this service makes current; it turns a map's delete result into a DELETED
     * broadcast or an error broadcast with a readable message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String uri, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run before onCreate, so a map exists from construction; onCreate replaces
     * it only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the builder posts on "audio_cache".
        // The channel is low importance, silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // create the required notification channel
	        NotificationChannel channel = new NotificationChannel("audio_cache",
	            getString(R.string.audio_manager_notification_channel),
	            NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        
        // set up a current cache if one does not already exist
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        // initialize the current cache's status change tracker
        currentCache.statusListener = statusListener;

        // Register receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quavonix.folk.radio.ws.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quavonix.folk.radio.ws.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quavonix.folk.radio.ws.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quavonix.folk.radio.ws.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
		    if (downloaderReceiver != null) {
		            broadcastManager.registerReceiver(downloaderReceiver, filter);
		    }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quavonix.folk.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quavonix.folk.radio.ws.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
		    if (saverReceiver != null) {
		            broadcastManager.registerReceiver(saverReceiver, filter);
		            // Registration starts with no save or load in progress, so the name guards in
		            // startSaver and startLoader accept any name.
		            savingFilename = "";
		    }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quavonix.folk.radio.ws.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
		    if (loaderReceiver != null) {
		            broadcastManager.registerReceiver(loaderReceiver, filter);
		            loadingFilename = "";
		    }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quavonix.folk.radio.ws.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
		    if (updaterReceiver != null) {
		            broadcastManager.registerReceiver(updaterReceiver, filter);
		    }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers go first, so replies to the final save started below are not handled by
        // this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Last chance to write a dirty current map under currentFilename.
        saveIfChanged();
        if  (currentCache != null) {
            // The map may stay in the static registry after the service is gone, so its callbacks
            // into this instance are cut.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    // default capacity of a cache map
    static int defaultCacheSize() {
	    // Capacity given to every AudioCacheMap this service creates.
	    return 1024;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START only brings the service up; it needs no further work.
        if (action.equals("quavonix.folk.radio.ws.AudioCache.action.START")) {
        }
        else if (action.equals("quavonix.folk.radio.ws.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
            // With no name given, the current name is used. saveCache always writes the current
            // map, so a different name stores the current items under that name.
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0)
            	&&  currentFilename != null && currentFilename.length() > 0) {
            	audioCacheFileName = currentFilename;
            }
	        boolean onlyIfChanged = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only when isDirty reports changes since the last
			// completed save.
			if (!onlyIfChanged || isDirty()) {
            	saveCache(audioCacheFileName);
	        }
        }
        else if (action.equals("quavonix.folk.radio.ws.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFileName = intent.getStringExtra("quavonix.folk.radio.ws.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0)
            	&&  currentFilename != null && currentFilename.length() > 0) {
            	audioCacheFileName = currentFilename;
            }
            // This only starts the loader; currentFilename is unchanged. The LOADED reply changes
            // the current map only when the name equals currentFilename, and otherwise just frees
            // loadingFilename.
            startLoader(audioCacheFileName);
        }
        else if (action.equals("quavonix.folk.radio.ws.AudioCache.action.SET_ITEM")) {
            // a local item status update
        }
        else if (action.equals("quavonix.folk.radio.ws.AudioCache.action.DOWNLOAD")) {
			boolean autoPlay = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", false);
            PendingIntent startIntent = intent.getParcelableExtra("quavonix.folk.radio.ws.extra.AUTOPLAY_INTENT");
            String fromUri = intent.getStringExtra("quavonix.folk.radio.ws.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quavonix.folk.radio.ws.extra.OVERWRITE", false);
            download(fromUri, overwrite, autoPlay, startIntent);
        }
        else if (action.equals("quavonix.folk.radio.ws.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("quavonix.folk.radio.ws.extra.FROM_URI");
            deleteCache(uri);
        }
        // START_NOT_STICKY: once killed, the system does not restart the service on its own; only
        // new start requests bring it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

	// map to help cache get restored when changing cache
	static private Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Empty names are ignored, and a null map removes the name's entry. ConcurrentHashMap refuses
	 * null keys and values, which these checks keep out.
	 */
	static public void registerCache(String filename, AudioCacheMap cache) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) { // should be defined by now
				if (cache != null) {
					cacheMaps.put(filename, cache);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	 /**
	  * Returns null for an empty name or a name that was never registered.
	  */
	 static public AudioCacheMap getCache(String filename) {
		if (((filename == null) || (filename.length() <= 0)))  {
			return null;
		}
		if (cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Records in the "AudioCacheService" preferences under "notfound_" plus the name; apply writes
	 * in the background. No code here clears the mark, so once set, mergeAndDelete skips that name
	 * for good.
	 */
	static private void markNotFound(Context context, String filePath) {

        if ((filePath == null) || (filePath.length() <= 0)) {
			return;
		}
 
		SharedPreferences store = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (store == null) {
			return;
		}

		SharedPreferences.Editor editor = store.edit();
		if (editor != null) {
			editor.putBoolean("notfound_"+filePath, true);
			editor.apply();
		}
	}

	/**
	 * A name without a stored mark reads as false, as does an empty name.
	 */
	static private boolean isNotFound(Context context, String filePath) {
		boolean result = false;
 
        if ((filePath == null) || (filePath.length() <= 0)) {
			return result;
		}
 
		SharedPreferences store = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (store != null) {
			result = store.getBoolean("notfound_"+filePath, false);
	    }
		return result;
	}

	// start the service that saves an AudioCacheMap
	private void startSaver(String audioCacheFileName, AudioCacheMap cache) {
		// A save of the same name already running is not started again. A save of a different name
		// does start, and savingFilename then names only the newer one, so replies for the older
		// save are ignored.
		if ((audioCacheFileName != null && (audioCacheFileName.length() > 0))
				&& (cache != null) 
				&& !audioCacheFileName.equals(savingFilename)) {
			Intent saverIntent = new Intent(AudioCacheService.this, 
				AudioCacheSaver.class);
			// The saver intent carries only the name, so the map is put in the static registry
			// under that name first.
			registerCache(audioCacheFileName, cache);
            saverIntent.putExtra("quavonix.folk.radio.ws.extra.FILENAME", audioCacheFileName);
            savingFilename = audioCacheFileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	// start the service that loads in a saved AudioCacheMap
	final void startLoader(String audioCacheFileName) {
		// A second request for the name already loading is dropped until the LOADED, CANCELLED,
		// FILE_NOT_FOUND or ERROR reply frees it.
		if (audioCacheFileName != null 
				&& (audioCacheFileName.length() > 0)
				&& !audioCacheFileName.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
            loaderIntent.putExtra("quavonix.folk.radio.ws.extra.FILENAME", audioCacheFileName);
            loadingFilename = audioCacheFileName;
            startService(loaderIntent);
			if (audioCacheFileName.equals(queuedFilename))
			queuedFilename = "";
	    }
	}

	/**
	 * Saves the current map under currentFilename only when it is dirty; with an empty
	 * currentFilename, startSaver does nothing.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			System.currentTimeMillis();
			startSaver(currentFilename, currentCache);
		}
	}

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once on the "audio_cache" channel as an ongoing notification that alerts only
        // once, so frequent progress updates stay silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

	/**
	 * Every call must be matched by one counter decrement in a receiver, or the service never
	 * leaves the foreground state.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void switchCache(String filename, boolean withCurrentCacheUpdate) 
	{
		// With nothing registered, a fresh map becomes current and is registered before its load
		// starts, so a later switch to this name finds it instead of loading again. With a current
		// map update it takes the current map's items, which the LOADED reply merges in again.
		AudioCacheMap retrievedCache = getCache(filename);
		if (retrievedCache == null) {
			AudioCacheMap previousCache = currentCache;
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			if (withCurrentCacheUpdate) {
				currentCache.mergeFrom(previousCache);
			}
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);
			startLoader(filename);
		}
		else {
			retrievedCache.deleteCallback = deleteCallback;
			retrievedCache.statusListener = statusListener;
			// A merge needs a distinct current map; when the registered map already is the current
			// one, nothing is merged.
			if (withCurrentCacheUpdate  && (currentCache != null && retrievedCache != currentCache)) {
				// give it the nodes we have saved up
				retrievedCache.mergeFrom(currentCache);
			}
			currentCache = retrievedCache;
		}
		// The name changes last in both branches, after the new map is in place.
		currentFilename = filename;
	}

	/**
	 * Each status change in the current map marks it dirty, broadcasts STATUS_CHANGE to the UI and
	 * goes on to externalListener when one is set.
	 */
	private StatusListener statusListener = new StatusListener()
	{
	    @Override
	    public final void setStatus(String uri, CacheItem.CacheStatus status)
	    {
	        lastChangeTime = System.currentTimeMillis();
	        broadcastStatusChange(uri, status);
	        if (externalListener != null) {
	        	externalListener.setStatus(uri, status);
	        }
        }
    };

    // ============================================================
    // AudioCacheApi implementation
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent startIntent)
    {
		if (isDownloading(uri)) {
			return true;
		}

		if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
			// Without overwrite, a file already on disk is reported READY and ALREADY_IN_CACHE
			// with no download, and an autoplay request plays it at once. An entry whose file is
			// gone falls through and is downloaded again.
			if (overwrite || !currentCache.hasFile(uri)) {
			}
			else {
				String path = currentCache.getPath(uri);
				if (new File(path).exists()) {
					currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(uri, path);
					if (autoplay && startIntent != null) {
						try {
							startIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
					return true;
				}
			}
			// With caching turned off nothing is queued and the method ends with false.
			if (CachePrefs.isCacheEnabled())  {
				currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
				// The cache directory is created before the downloader is told to write into it.
				File dir = new File(currentCache.getDirectory());
				dir.mkdirs();
				String extension = currentCache.getExtension(uri);
				currentCache.setExtension(uri, extension);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", uri);
				downloadIntent.putExtra("quavonix.folk.radio.ws.extra.TO_PATH", currentCache.getPath(uri));
				// only accept audio
				downloadIntent.putExtra("quavonix.folk.radio.ws.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("quavonix.folk.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("quavonix.folk.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
				if (startIntent != null) {
					downloadIntent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY_INTENT", startIntent);
				}
				// Overwrite has already been decided by the file check above, so the downloader is
				// always told not to overwrite.
				downloadIntent.putExtra("quavonix.folk.radio.ws.extra.OVERWRITE", false); // handled in this service
				// Responses of type text/html are refused, even though the Accept header asks only
				// for audio.
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("quavonix.folk.radio.ws.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				// The foreground state and counter start only for a download whose replies lower them.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The foreground state and the counter go up before the downloader starts, and
				// tracking last makes a repeat call for this URI return true at the top without
				// counting it twice.
				startForegroundNotification(notification);
				startService(downloadIntent);
				trackDownload(uri);
				return true;
			}
		}
		return false;
	}

	// download without overwrite or autoplay
	public final boolean downloadDefault(String uri) {
		// Same as download with no overwrite, no autoplay and no intent to fire.
		return download(uri, false, false, null);
	}

	// whether a download of the URI is being tracked
	final boolean isDownloading(String uri) {
		// Null-safe: false when nothing is tracked or the URI is null.
		return ((pendingUrls != null)
			&& (uri != null)
			&& pendingUrls.contains(uri));
	}

	private void trackDownload(String uri) {
		// The set is created lazily; adding a URI already present leaves it unchanged.
		if (pendingUrls == null)  {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(uri);
	}

	// ask the FileDownloader to cancel a queued or running download
	public final void cancelDownload(String uri)
	{
		// Only sends the cancel request. Status, tracking and counter change when the downloader's
		// CANCELLED reply arrives.
		if (currentCache  != null && uri != null && uri.length() > 0) {
			CacheItem.CacheStatus status = currentCache.getStatus(uri);
			// cancel only QUEUED and DOWNLOADING items
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("quavonix.folk.radio.ws.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", uri);
				cancelIntent.putExtra("quavonix.folk.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("quavonix.folk.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	// delete the downloaded file of a URI and reset its item
	public final boolean deleteCache(String uri)
	{
		// Returns true whenever the current map has a file entry for the URI, even though deleting
		// the file finishes later and may fail. The outcome arrives in onResult and is reported by
		// broadcast.
		if (currentCache != null && uri != null && uri.length() > 0 && CachePrefs.isCacheEnabled() && currentCache.hasFile(uri)) {
			final String path = currentCache.getPath(uri);
			if (path != null && path.length() > 0) { 
				if (new File(path).exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								currentCache.setCompleted(uri, false);
								currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
								broadcastDeleted(uri, path);
							}
							else {
								broadcastErrorMessage(uri,
									getString(R.string.unable_to_delete_file,
									path));
							}
						}
					});
					task.execute(path);
				}
				else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					currentCache.setCompleted(uri, false);
					currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	// set an item status locally.
	public final void setStatus(String uri, CacheItem.CacheStatus status)
	{
		// This and the setters below do nothing once onDestroy has set currentCache to null.
		if (currentCache != null) {
			currentCache.setStatus(uri, status);
		}
	}

	// set an item's progress and status in the current cache
	public final void setProgressStatus(String uri, int additionalProgress, CacheItem.CacheStatus addedCacheStatus)
	{
		if (currentCache != null) {
			currentCache.setProgressStatus(uri, additionalProgress, addedCacheStatus);
		}
	}

	// set an item's progress in the current cache
	public final void setProgress(String uri, int additionalProgress)
	{
		if (currentCache != null) {
			currentCache.setProgress(uri, additionalProgress);
		}
	}

	// set an item's playback position (ms) in the current cache
	public final void setPlaybackPosition(String uri, int ms)
	{
		if (currentCache != null) {
			currentCache.setPlaybackPosition(uri, ms);
		}
	}

	// set an item's completion in the current cache
	public final void setCompleted(String uri, boolean completed)
	{
		if (currentCache != null) {
			currentCache.setCompleted(uri, completed);
		}
	}

	public final CacheItem getCacheItem(String uri) 
	{
		if (currentCache != null) {
			return currentCache.getItem(uri);
		}
		// Without a map, callers get CacheItem.empty() rather than null.
		return CacheItem.empty();
	}

	public final boolean isCached(String uri)
	{
		if (currentCache != null) {
			return currentCache.contains(uri);
		}
		return false;
	}

	public final boolean hasCachedFile(String uri)
	{
		if (currentCache != null) {
			return currentCache.hasFile(uri);
		}
		return false;
	}

	public final String getCachedPath(String uri)
	{
		// These getters return an empty string or false when there is no current map.
		if (currentCache != null) {
			return currentCache.getPath(uri);
		}
		return "";
	}

	public final String getCacheFileName(String uri)
	{
		if (currentCache != null) {
			return currentCache.getFileName(uri);
		}
		return "";
	}

	public final String getCacheDirectory()
	{
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	private void saveCache(String fileName)
	{
		// Always saves the current map, whichever name is given.
		startSaver(fileName, currentCache);
	}

	// ask the loader to merge a previously saved cache into the
	// current one and delete its file
	public final void mergeAndDelete(final String audioCacheFileName)
	{
		// Skipped for a name already marked not found and for the current name, because merging
		// the current map into itself would delete the file it is saved to. The result arrives as
		// a loader reply with MERGE_AND_DELETE set.
		if ((audioCacheFileName.length() > 0) 
				&& !isNotFound(AudioCacheService.this, audioCacheFileName)
				&& !audioCacheFileName.equals(currentFilename)) {
			Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("quavonix.folk.radio.ws.extra.FILENAME", audioCacheFileName);
			loaderIntent.putExtra("quavonix.folk.radio.ws.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	// after the loader restored a previously saved cache, merge it
	// with the current one and delete its file
	void mergeAndDeleteCache(final String audioCacheFileName)
	{
		AudioCacheService service = AudioCacheService.this;
		if ((audioCacheFileName != null 
				&& (audioCacheFileName.length() > 0))
				&& !audioCacheFileName.equals(currentFilename)) {
			// delivers the previous map
			AudioCacheMap audioCacheMap = AudioCacheService.getCache(audioCacheFileName);
			// Nothing registered under the name: nothing is merged, deleted or marked, so a later
			// request can try again.
			if (audioCacheMap == null) {
				return;
			}
			if (audioCacheMap != null) {
				// initialize event handlers
				audioCacheMap.deleteCallback = deleteCallback;
				audioCacheMap.statusListener = statusListener;
				// give it the nodes we have saved up
				if (audioCacheMap != service.currentCache && service.currentCache != null) {
					audioCacheMap.mergeFrom(service.currentCache);
				}
				service.currentCache = audioCacheMap;
				AudioCacheService.registerCache(service.currentFilename, service.currentCache);
			}
			// getFileStreamPath resolves the name inside the app's private files directory.
			File file = service.getFileStreamPath(audioCacheFileName);
			String path = file.getAbsolutePath();
			if (file.exists()) {
				FileDeleteTask task = new FileDeleteTask(new PathDeleteListener(service, path));
				task.execute(path);
			}
			// even if we thought it had not been there, mark it done
			AudioCacheService.markNotFound(service, audioCacheFileName);
			// and then drop the registration of the merged file
			AudioCacheService.registerCache(audioCacheFileName, null);
			// Marks the merged map dirty so the next saveIfChanged writes it under
			// currentFilename.
			lastChangeTime = System.currentTimeMillis();
			broadcastLoaded(audioCacheFileName);
		}
	}

	public final void selectCache(String audioCacheFileName)
	{
		// Three cases: the same name does nothing; with a current name, the current map is saved
		// first and the new one replaces it without merging; with no current name, the unnamed
		// map's items carry over into the selected map.
		if (audioCacheFileName.length()  > 0) {
			if (currentCache != null) {
				if (audioCacheFileName.equals(currentFilename)) {
					return;
				}
				if ((currentFilename != null && currentFilename.length() > 0)) {
					saveCurrent();
				}
				else {
					switchCache(audioCacheFileName, true);
					return;
				}
			}
            // Also reached when there is no current map, with nothing to save or merge.
            switchCache(audioCacheFileName, false);
		}
	}

	private void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, with the URI in FILE.
		intent.putExtra("quavonix.folk.radio.ws.extra.STATUS", status.name());
		intent.putExtra("quavonix.folk.radio.ws.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", uri);
		intent.putExtra("quavonix.folk.radio.ws.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String uri, String toFile) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", uri);
		intent.putExtra("quavonix.folk.radio.ws.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String toFile) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", uri);
		intent.putExtra("quavonix.folk.radio.ws.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String toFile) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", uri);
		intent.putExtra("quavonix.folk.radio.ws.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.FILENAME", audioCacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.FILENAME", audioCacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String audioCacheFileName) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.FILENAME", audioCacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty FILE extra, so listeners cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		String fileName ="";
		intent.putExtra("quavonix.folk.radio.ws.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastError, with the readable message in ERROR_MESSAGE and
	 * the URI in FILE.
	 */
	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("quavonix.folk.radio.ws.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("quavonix.folk.radio.ws.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("quavonix.folk.radio.ws.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean isDirty() {
    	// Both times start at 0, so a fresh service is clean until its first status change.
    	return (lastChangeTime > lastSaveTime);
    }

	/**
	 * Registering before saving lets a later switch back to this name reuse the in-memory map
	 * instead of loading it again.
	 */
	private void saveCurrent() {
		// save away any of the current cache 
		registerCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}
}
