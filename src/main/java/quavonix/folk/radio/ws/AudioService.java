/*
 * Holds one MediaPlayer at a time for the current item of a Playlist. onStartCommand dispatches
 * the PLAY, PAUSE, STOP, PREV and NEXT actions; play picks the playlist and index, and playCurrent
 * builds a new player and starts prepareAsync. The MediaPlayer callbacks then start playback,
 * advance the playlist or report failure. Every state change goes through setState, which mirrors
 * it onto the playlist and broadcasts it. Positions of downloaded items are stored in the shared
 * cache map so they resume later. Playlists loaded elsewhere reach the service through a static
 * map and a main-thread post.
 */
package quavonix.folk.radio.ws;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player. It plays the current item of its playlist with MediaPlayer (a stream url, a file
 * downloaded to the audio cache, or an asset under the playlist's folder), moves through the
 * playlist by its shuffle and repeat modes, and tells the screens what it does through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is also the state after an error or after the playlist ends; Preparing lasts from
     * playCurrent until onPrepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "quavonix.folk.radio.ws.audio.action.PLAY";
    private static final String ACTION_PAUSE = "quavonix.folk.radio.ws.audio.action.PAUSE";
    private static final String ACTION_STOP = "quavonix.folk.radio.ws.audio.action.STOP";
    private static final String ACTION_PREV = "quavonix.folk.radio.ws.audio.action.PREV";
    private static final String ACTION_NEXT = "quavonix.folk.radio.ws.audio.action.NEXT";
    private static final String EXTRA_PREFIX = "quavonix.folk.radio.ws.extra.";
    private static final String BROADCAST_PREFIX = "quavonix.folk.radio.ws.broadcast.";
    /**
     * The shared audio cache both screens select; a finished download of an item plays from it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Playlists the managers loaded, by id, for PLAY requests that name a playlist this service
     * does not hold.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();
    /**
     * Set in onCreate and cleared in onDestroy, so static callers reach the running service or
     * find none.
     */
    private static volatile AudioService instance;

    /**
     * The index PLAY starts at when it names no track. The screens reset it to 0 whenever they
     * hand over a playlist.
     */
    public int startIndex;

    /**
     * Bound to the main looper, so work posted from other threads runs on the same thread as the
     * commands and the MediaPlayer callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next release; the position, duration and seek calls
     * check it before touching the player.
     */
    private boolean prepared;
    private boolean skipResume;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A PLAY that waits for its playlist to be loaded by the playlist manager.
     */
    private Intent pendingPlay;

    /**
     * Stores the playlist for later PLAY requests even when no service runs; when one runs, the
     * check against its waiting PLAY is posted to its main thread.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        if (loaded == null || loaded.id == null) {
            return;
        }
        loadedPlaylists.put(loaded.id, loaded);
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent waiting = service.pendingPlay;
                    // Only a PLAY waiting for this exact id resumes; a PLAY waiting for another
                    // playlist stays pending.
                    if (waiting != null && loaded.id.equals(waiting.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
                        service.pendingPlay = null;
                        service.setPlaylist(loaded);
                        service.play(waiting);
                    }
                }
            });
        }
    }

    /**
     * The list that was loaded for this playlist's id is out of date once the playlist is
     * expanded again.
     */
    public static void onPlaylistExpanded(Playlist template) {
        if (template != null && template.id != null) {
            loadedPlaylists.remove(template.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        this.release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so none of the branches runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREV.equals(action)) {
            // PREV always steps back; NEXT moves only when advance reports that it could, so at
            // the end of a list nothing changes.
            if (this.playlist != null) {
                this.playlist.previous();
                this.moveTo();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                this.moveTo();
            }
        }
        // After the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A different playlist id is switched to only when it is already loaded; otherwise the
        // request is parked and the manager's PendingIntent is asked to load it.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            Playlist loaded = loadedPlaylists.get(playlistId);
            if (loaded == null) {
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    // Stored before send so onPlaylistLoaded can find it; a cancelled
                    // PendingIntent leaves nothing waiting, and without a load intent the request
                    // is dropped.
                    this.pendingPlay = intent;
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        this.pendingPlay = null;
                    }
                }
                return;
            }
            this.setPlaylist(loaded);
        }
        if (this.playlist == null) {
            return;
        }
        // The index defaults to startIndex, and a negative index is clamped, so TRACK_INDEX -3
        // plays the first track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", this.startIndex);
        if (index < 0) {
            index = 0;
        }
        // Play on the paused track resumes it.
        if (this.state == PlayerState.Paused && this.prepared && index == this.playlist.getCurrentIndex()
                && AudioItem.areSameTrack(this.currentItem, this.playlist.getItem(index))) {
            // The player is still prepared, so it continues where pause left it without being
            // rebuilt; the item comparison guards against a different playlist sitting at the same
            // index.
            this.mediaPlayer.start();
            this.setState(PlayerState.Playing);
            return;
        }
        // Every other case restarts from scratch at the chosen index.
        this.playlist.setCurrentIndex(index);
        this.playCurrent();
    }

    /**
     * After prev/next: the new current item plays, unless the player is stopped; then only the
     * selection moves.
     */
    private void moveTo() {
        // Setting Stopped again re-broadcasts STATE_CHANGED, so the screens redraw the new
        // selection without playback starting.
        if (this.state == PlayerState.Stopped) {
            this.setState(PlayerState.Stopped);
        } else {
            this.playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = this.playlist.getCurrentItem();
        // The previous player is freed first, so at most one exists; currentItem is set even for
        // an unplayable item, so failure messages and the getters name it.
        this.release();
        this.currentItem = item;
        if (item == null || !item.isPlayable()) {
            this.setState(PlayerState.Stopped);
            return;
        }
        // The listeners are attached before prepareAsync, so onPrepared, onCompletion and onError
        // all reach this service.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        // Screens hear TRACK_CHANGED, then STATE_CHANGED with Preparing, then the title, in that
        // order.
        this.broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        this.setState(PlayerState.Preparing);
        Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title);
        this.broadcast(text);
        try {
            // Source order: a downloaded copy in the shared cache wins, then an asset under the
            // playlist's folder, else the url itself; folder "songs" and url "a.mp3" open asset
            // "songs/a.mp3".
            String cached = this.cachedPath(item);
            if (cached != null) {
                this.mediaPlayer.setDataSource(cached);
            } else if (item.isAsset()) {
                String folder = this.playlist.folder;
                AssetFileDescriptor fd = this.getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                this.mediaPlayer.setDataSource(item.url);
            }
            // Preparation is asynchronous: playback begins in onPrepared, or onError reports the
            // failure.
            this.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure, such as a missing asset or a bad url, ends in the Stopped state
            // plus an ERROR broadcast.
            this.fail(e.getMessage());
        }
    }

    /**
     * The downloaded file of an item, when the shared audio cache holds one.
     */
    private String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Live items never play from the cache, and a cache entry counts only while its file still
        // exists on disk; otherwise the url is used.
        if (cache == null || item.source.isLive() || !cache.hasFile(item.url)) {
            return null;
        }
        String path = cache.getPath(item.url);
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.prepared = true;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A downloaded item resumes at its saved position unless setSkipResume(true) was called.
        // The position must lie inside the track: 30000 ms of a 180000 ms file seeks, while 0 or a
        // value past the end starts from the beginning.
        if (!this.skipResume && cache != null && this.cachedPath(this.currentItem) != null) {
            int position = cache.getPlaybackPosition(this.currentItem.url);
            if (position > 0 && position < player.getDuration()) {
                player.seekTo(position);
            }
        }
        player.start();
        this.setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // A finished track's saved position is reset to 0, so it next plays from the start.
        this.savePosition(0);
        // When advance reports no next track, the player is released and the service rests in
        // Stopped.
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            this.playCurrent();
        } else {
            this.release();
            this.setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        this.fail("error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the playlist does not advance.
        return true;
    }

    private void fail(String reason) {
        this.release();
        this.setState(PlayerState.Stopped);
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        // The message names the current title, or an empty one, and the reason: either the
        // exception message or "error what/extra".
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", this.getString(R.string.error_unable_to_play,
                this.currentItem != null ? this.currentItem.title : "", reason));
        this.broadcast(error);
    }

    private void pause() {
        // Only a playing player pauses, so a pause during Preparing is ignored; the position is
        // saved for a later resume.
        if (this.state == PlayerState.Playing && this.mediaPlayer != null) {
            this.mediaPlayer.pause();
            this.savePosition(this.mediaPlayer.getCurrentPosition());
            this.setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The position is read only from a prepared player, so stopping during preparation saves
        // nothing.
        if (this.prepared) {
            this.savePosition(this.mediaPlayer.getCurrentPosition());
        }
        this.release();
        this.setState(PlayerState.Stopped);
    }

    private void release() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // Cleared even when there is no player, so the position and duration calls return -1
        // afterwards.
        this.prepared = false;
    }

    /**
     * Keeps where a downloaded item was left, so playing it again resumes there.
     */
    private void savePosition(int ms) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Only items with a downloaded file keep a position; streams and uncached files are
        // skipped.
        if (cache != null && this.currentItem != null && this.cachedPath(this.currentItem) != null) {
            cache.setPlaybackPosition(this.currentItem.url, ms);
        }
    }

    private void setState(PlayerState newState) {
        this.state = newState;
        if (this.playlist != null) {
            // The playlist carries the state too, so code holding the playlist can read it without
            // the service.
            this.playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        this.playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new playlist takes the current state at once, and the service adopts its repeat
            // mode.
            newPlaylist.playbackState = this.state;
            this.repeatMode = newPlaylist.repeatMode;
        }
    }

    /**
     * false: a downloaded item resumes where it was left; true: it starts from the beginning.
     */
    public void setSkipResume(boolean skip) {
        this.skipResume = skip;
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared player.
        return this.prepared ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams and unprepared players report -1.
        return this.prepared && !this.isStreaming() ? this.mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // True only for a LIVE item that is not stopped.
        return this.currentItem != null && this.currentItem.source.isLive() && this.state != PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return this.currentItem != null && this.state != PlayerState.Stopped;
    }

    public String getTrackTitle() {
        return this.currentItem != null ? this.currentItem.title : null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void seekTo(int ms) {
        if (this.prepared) {
            // POSITION_CHANGED is sent only when a seek was actually made.
            this.mediaPlayer.seekTo(ms);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            this.broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept on the service as well, so the mode holds while no playlist is set.
        this.repeatMode = mode;
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins whenever there is a playlist.
        return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is set.
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings are exposed so callers can build intents for onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
