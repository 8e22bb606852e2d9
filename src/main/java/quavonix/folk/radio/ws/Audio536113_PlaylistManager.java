/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, taking one
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks the work
 * by action. Load reads a saved file through Playlist.PlaylistLoader and checks its age; expand
 * builds a playlist from four string-array resources through Playlist.PlaylistExpander and can
 * then save it; save writes the current playlist. The current playlist is kept in a static field
 * that successful loads and expansions replace. Each status change goes through setStatus, which
 * also persists it so the static is* helpers can query progress from other components.
 */
package quavonix.folk.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536113_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this base, and every action and broadcast string below starts with
     * it.
     */
    private static final String ACTION_BASE = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.";
    private static final String ACTION_CANCEL = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys are read from incoming intents and reused on outgoing broadcasts, so the
     * filename, status and playlist id keys mean the same thing in both directions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.folk.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "quavonix.folk.radio.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.folk.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "quavonix.folk.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.folk.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "quavonix.folk.radio.ws.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.folk.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.folk.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * NAME is the SharedPreferences file and STATUS the key under which setStatus persists the
     * latest status.
     */
    private static final String NAME = "quavonix.folk.radio.ws.Audio536113.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Shared by every instance and by other components through getPlaylist and setPlaylist; expand
     * and save read it, and broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it.
     */
    private static Playlist playlist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio536113_PlaylistManager() {
        super("Audio536113_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra
     * onHandleIntent would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio536113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. The clock is read before
     * loading, so age is measured from the start of the load: with maxAgeMillis 86400000 and a
     * file stamped 90000000 ms earlier, age exceeds the limit, status becomes STALE and null is
     * returned. A timestamp later than now gives a negative age, which is also stale unless
     * maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null;
                // onHandleIntent then reports the cancellation or sends not-loaded.
                if (!this.loader.isCancelled()) {
                    boolean failed = this.loader.isFailed();
                    loaded = null;
                    if (!failed) {
                        long age = currentTimeMillis - this.loader.timestamp;
                        // a non-positive maximum age accepts any saved playlist
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            loaded = this.loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before the loaded broadcast goes out, and
                            // before the static playlist is replaced in broadcastPlaylistLoaded.
                            AudioService.onPlaylistLoaded(loaded);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            loaded = null;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra carries whatever status the caller set just before, which tells receivers
     * which step failed; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the following step or
     * broadcast runs and readStatus elsewhere sees it.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * A null or empty filename or a null playlist is reported as ERROR_SAVING without touching the
     * loader. Otherwise the loader field is replaced by one wrapping this playlist, so a cancel
     * from onStartCommand targets the save in progress.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(toSave);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together, so readStatus and this.status
     * agree once it returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving here, since an expansion can end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when no save is under way and the loader is still
        // loading or saving, so a running save is left to finish. The expander is cancelled only
        // while it is running or pending.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a bad request still
                // moves the status through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over a loaded result. The expander check uses
                // whatever expander this instance kept from an earlier expand intent.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    broadcastPlaylistLoaded(filename, loaded);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once into a local so the rest of the expansion uses
                // one consistent playlist even if another component calls setPlaylist.
                Playlist current = playlist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // Missing resource ids default to 0, which is not a valid resource id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding;
                // Only an empty filename turns saving off; a null filename with the save flag set
                // reaches savePlaylist after expansion and ends as ERROR_SAVING with an error
                // broadcast.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expanded;
                // The cancel flag is checked before expansion starts and the expander's own flag
                // after it ends, so a cancel arriving at either point is reported as
                // CANCELLED_EXPANDING.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    expanded = expandAudioUrls(current, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // EXPANDED is stored and broadcast before the optional save, so receivers
                    // learn of the expansion even if saving later fails.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(current);
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds now; null or an empty filename ends as
                // ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // A cancel intent has already taken effect in onStartCommand, so there is nothing
                // left to do when it reaches the worker thread.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Sent when the load was neither cancelled nor successful; the status extra tells STALE,
     * NOT_FOUND, ERROR_LOADING or a still-LOADING failed load apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist loaded) {
        if (loaded != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // The static playlist is replaced before sendBroadcast, so a receiver calling
            // getPlaylist gets the new playlist.
            playlist = loaded;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expanded) {
        if (expanded != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            playlist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Reads four string arrays from resources, copies source, genre, description and image URL
     * from the current playlist onto a new expander, and builds the expanded playlist from them.
     * Returns null when no Resources are available. The expander is stored in a field first so
     * onStartCommand and onDestroy can cancel it while expand runs.
     */
    private Playlist expandAudioUrls(Playlist current, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expanded;
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        this.expander = new Playlist.PlaylistExpander(current.id, current.name);
        if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.source = current.source;
            playlistExpander.genre = current.genre;
            playlistExpander.description = current.description;
            playlistExpander.imageUrl = current.imageUrl;
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        } else {
            expanded = null;
        }
        return expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only non-null cancel intents reach this block. Cancel runs here on the main thread
        // because the worker thread may be busy with the intent being cancelled. The cancel intent
        // is still passed to super and queued, where onHandleIntent ignores it.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
