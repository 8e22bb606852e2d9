/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, seek,
 * shuffle and repeat controls that drive a bound AudioService. The playlist is built straight from
 * resource arrays, or it is loaded, expanded and saved as JSON by Audio536114_PlaylistManager,
 * which reports back through local broadcasts. onStart binds the playback and cache services and
 * registers three receivers, and onStop undoes each of these steps. When the cache service
 * connects, CacheSyncTask checks every track's cache record against the disk and the player state.
 * Shuffle and repeat choices are kept in shared preferences, and long-press menus on each row let
 * the user set ringtones, share, show track info, download or control playback.
 */
package quavonix.folk.radio.ws;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own button clicks through onClick, and row taps and long-press menus through the
 * PlaylistAdapter listener interfaces; refreshAdapter builds that adapter with this activity as
 * each listener.
 */
public class Audio536114
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and the
     * name "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * When the cache service connects, this name is selected as the active cache, and then the
     * per-activity file named below is merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BASE_FILENAME = "Audio536114_cache.dat";

    /**
     * Group ids for the row context menu. Ids 1 to 3 are also used as the storage-permission
     * request code and are stored in permissionRequestCode, so the same value names the menu
     * entry, the permission request and the sound type to set.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs. The progress dialog is shown first, and preparing it starts the
     * metadata fetch; when the fetch finishes, the progress dialog is removed and the track info
     * dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * restoreScrollPosition reads this key, and saveScrollPosition writes the same literal key, in
     * the activity's own preferences.
     */
    private static final String PREFKEY_LIST_INDEX = "listIndex";

    /**
     * Created in the constructor. onServiceConnected sets audioService and serviceBound;
     * onServiceDisconnected clears only serviceBound, so audioService can still point at a service
     * that is no longer bound.
     */
    private ServiceConnection serviceConnection;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so at most one instance is
     * listening at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The cache service's connection. cacheBound holds the result of bindService, so true means a
     * bind was requested, not that the service is connected yet.
     */
    private ServiceConnection cacheServiceConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Drives the runnable built in the constructor, which switches the elapsed-time view on and
     * off while playback is paused.
     */
    private BlinkController timeBlinker;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; the metadata
     * callbacks use it to move their results back onto that thread.
     */
    private final Handler uiHandler;
    /**
     * Reads the playback position once a second and posts itself again only while the service
     * reports playing.
     */
    private Runnable progressUpdater;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by onServiceConnected or refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;

    /**
     * The inflated body of the track info dialog. It is kept so that onPrepareDialog can fill it
     * in and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's url in isNewHtml; a match skips the Shoutcast fetch. It is
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, so a recreated
     * activity only fills the dialog in again if it was still open.
     */
    boolean trackInfoShowing;
    /**
     * The track whose metadata is being fetched. It is saved as a Parcelable, so after recreation
     * onCreate knows a fetch was running.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Set when the resource arrays hold tracks that need expanding. In that case the playlist goes
     * through the manager service rather than being built inline.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded decides whether the refresh menu item is kept. refreshActive records a request
     * to expand its action view that is waiting until the menu exists.
     */
    private boolean refreshNeeded;
    private boolean refreshActive;
    private boolean retainingConfig;
    /**
     * Set before bindService in onStart and playTrack, so a second bind is not started while the
     * first connection is still pending.
     */
    private boolean bindPending;
    /**
     * The menu group and track index of a sound-setting request that is waiting on a permission
     * step. Both are -1 when nothing is waiting.
     */
    private int permissionRequestCode;
    private int permissionItemIndex;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheStatusTask;
    /**
     * Set in onStart from PodcastPreferences; the intents built in this class send a literal 0 as
     * PLAYER_TYPE rather than this value.
     */
    private PlaybackSource playerType;
    /**
     * -1 until onCreate resolves the default station id. It supplies the station name for share
     * text when a track gives none.
     */
    int stationId;
    private int displayRotation;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title can be overwritten.
     */
    private String statusText;
    /**
     * One Toast is reused, so quick repeated messages replace its text instead of queueing more
     * toasts.
     */
    private Toast toast;
    /**
     * accentColor tints the transport controls and active mode icons; iconColor tints the inactive
     * shuffle and repeat icons. applyThemeColors replaces both.
     */
    private int accentColor;
    private int iconColor;
    /**
     * Flags that gate the context-menu entries and their handlers. The constructor sets all of
     * them to true.
     */
    private boolean shareEnabled;
    private boolean shareActionVisible;
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private int toolbarColor;
    private boolean timeBlinkVisible;

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // A color of -1 means no swatch, so the controls bar keeps its current background and only
        // the accent colors are applied.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The accent is passed on as it is; -1 tells applyThemeColors to take the accent from the
        // toolbar theme instead.
        this.applyThemeColors(accentColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to playback broadcasts from AudioService, sent through the local broadcast manager
     * and registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int position;
            String errorMessage;
            // Any broadcast is ignored unless the service is playing this activity's playlist, so
            // a service busy with another playlist never changes this screen.
            if(!Audio536114.this.isPlayingCurrentPlaylist())
                return;
            if("quavonix.folk.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quavonix.folk.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws if the extra is missing or is not a constant name, so
                // the sender must always include a valid state.
                switch(AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        // While preparing, the seek bar and elapsed time go back to zero and the
                        // buttons already show pause, so the user can cancel before sound starts.
                        if(Audio536114.this.audioService != null)
                            Audio536114.this.setTrackTitle(Audio536114.this.audioService.getTrackTitle());
                        Audio536114.this.updatePlayPauseButtons(true);
                        Audio536114.this.stopBlinking();
                        if(Audio536114.this.seekBar != null) {
                            Audio536114.this.seekBar.setProgress(0);
                        }
                        Audio536114.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio536114.this.updatePlaybackUi();
                        Audio536114.this.updatePlayPauseButtons(true);
                        Audio536114.this.stopBlinking();
                        break;
                    case Paused:
                        Audio536114.this.updatePlayPauseButtons(false);
                        // Pausing starts the elapsed time blinking; every other state stops it and
                        // makes the view visible again.
                        Audio536114.this.startBlinking();
                        break;
                    case Stopped:
                        Audio536114.this.resetProgress();
                        Audio536114.this.updatePlayPauseButtons(false);
                        Audio536114.this.stopBlinking();
                        // On stop the title is cleared unless it already reads no_track, so the
                        // no_track message stays on screen and a finished track's name does not.
                        if(Audio536114.this.statusText != null && !Audio536114.this.statusText.equals(Audio536114.this.getString(R.string.no_track)))
                            Audio536114.this.setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so that per-row play and pause marks follow
                // the player.
                RecyclerView.Adapter adapter = Audio536114.this.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("quavonix.folk.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio536114.this.seekBar != null) {
                    // The same value sets the seek bar and the time text; updatePlaybackUi sets
                    // the bar's maximum from getDuration, so both are in the service's position
                    // units.
                    position = intent.getIntExtra("quavonix.folk.radio.ws.extra.SEEK_POSITION", 0);
                    Audio536114.this.seekBar.setProgress(position);
                    Audio536114.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if("quavonix.folk.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quavonix.folk.radio.ws.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Non-empty text is blanked when
                // the service is stopped and the title does not already read no_track, which
                // matches what the Stopped case does.
                if(text != null && text.length() != 0) {
                    if(Audio536114.this.audioService != null && Audio536114.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio536114.this.statusText != null && !Audio536114.this.statusText.equals(Audio536114.this.getString(R.string.no_track)))
                        text = "";
                } else {
                    text = Audio536114.this.getString(R.string.no_track);
                }
                Audio536114.this.setTrackTitle(text);
            } else if(!"quavonix.folk.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                if("quavonix.folk.radio.ws.broadcast.ERROR".equals(action)) {
                    errorMessage = intent.getStringExtra("quavonix.folk.radio.ws.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                        Audio536114.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"quavonix.folk.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.folk.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Audio536114_PlaylistManager: a load finished or failed, an expansion
     * finished, or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errorStatusText;
            Playlist.RepeatMode playlistRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            Playlist newPlaylist;
            boolean updateService;

            if("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when a service is bound and it either has no
                // playlist or holds one matching the old playlist. Only then is the service
                // switched below, which is why audioService is used there without a check.
                updateService = true;
                if(Audio536114.this.audioService == null
                        || Audio536114.this.audioService.getPlaylist() != null
                        && !Audio536114.this.audioService.getPlaylist().isSameAs(Audio536114.this.playlist)) {
                    updateService = false;
                }
                // The current modes are read before the playlist is replaced, so the new playlist
                // takes on the user's shuffle and repeat choices, with preferences winning over
                // the old playlist.
                playlistRepeatMode = Audio536114.this.getRepeatMode();
                currentShuffleMode = Audio536114.this.getShuffleMode();
                // The manager keeps the result in a static field. If it is null, nothing here
                // changes and the broadcast has no effect.
                newPlaylist = Audio536114_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio536114.this.playlist = newPlaylist;
                    Audio536114.this.playlist.repeatMode = playlistRepeatMode;
                    Audio536114.this.playlist.shuffleMode = currentShuffleMode;
                    // This must run after the assignment above, because syncServicePlaylist
                    // compares the service's playlist with this.playlist, which now points at the
                    // new playlist.
                    Audio536114.this.syncServicePlaylist(Audio536114.this.playlist);
                    Audio536114.this.refreshAdapter();
                    Audio536114.this.updateModeIndicators();
                    // A freshly loaded playlist is written straight back through the manager,
                    // which also sets the manager's current playlist to this instance.
                    Audio536114.this.savePlaylist();
                    if(updateService) {
                        Audio536114.this.audioService.setPlaylist(Audio536114.this.playlist);
                        Audio536114.this.audioService.startIndex = 0;
                    }
                    Audio536114.this.updatePlaybackUi();
                    // The new playlist can replace the one the service is paused on; if the
                    // service still plays it, the blink is started again so the paused state stays
                    // visible.
                    if(Audio536114.this.audioService != null && Audio536114.this.isPlayingCurrentPlaylist() && Audio536114.this.audioService.getState() == AudioService.PlayerState.Paused)
                        Audio536114.this.startBlinking();
                }
            } else if("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is usable, it is rebuilt from the resource arrays, which
                // also turns on the refresh indicator.
                Audio536114.this.expandPlaylist();
            } else if("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a load. After an expansion the playlist is not saved here,
                // because expandPlaylist asks the manager to save after expanding.
                updateService = true;
                if(Audio536114.this.audioService == null
                        || Audio536114.this.audioService.getPlaylist() != null
                        && !Audio536114.this.audioService.getPlaylist().isSameAs(Audio536114.this.playlist)) {
                    updateService = false;
                }
                playlistRepeatMode = Audio536114.this.getRepeatMode();
                currentShuffleMode = Audio536114.this.getShuffleMode();
                newPlaylist = Audio536114_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio536114.this.playlist = newPlaylist;
                    Audio536114.this.playlist.repeatMode = playlistRepeatMode;
                    Audio536114.this.playlist.shuffleMode = currentShuffleMode;
                    Audio536114.this.syncServicePlaylist(Audio536114.this.playlist);
                    Audio536114.this.refreshAdapter();
                    Audio536114.this.updateModeIndicators();
                    if(updateService) {
                        Audio536114.this.audioService.setPlaylist(Audio536114.this.playlist);
                        Audio536114.this.audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is collapsed even when the manager gave no playlist, so it
                // does not keep spinning.
                Audio536114.this.hideRefreshAction();
            } else if(!"quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.ERROR".equals(action)) {
                errorStatusText = intent.getStringExtra("quavonix.folk.radio.ws.PlaylistManager.extra.STATUS");
                if(errorStatusText != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusText);
                    switch(errorStatus) {
                        case ERROR_EXPANDING:
                            Audio536114.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread to bring cache records in line with the files on disk and the
     * player's state for every playlist item. It returns a Boolean that is true when any record
     * changed, and the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio536114 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            // With no playlist or no bound cache service the task does nothing and returns false.
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // Both switches are read once per run, so a change part way through applies from
                // the next run.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is taken as
                    // AudioItem.none(). isCurrentTrack is acted on only together with
                    // isCurrentPlaylist, which is false in that case.
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    result = false;
                    // The loop checks cancellation on every item, because onStop cancels the task
                    // and the activity may be stopping.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String trackFile = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentAudioItem);
                            if(activity.audioCacheService.isCached(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);
                                // A saved entry loses its completed mark when caching is off or
                                // the file is gone. For example, a saved track whose file was
                                // deleted goes to completed false and the list redraws.
                                if(cacheItem.saved) {
                                    if(!(cacheEnabled && isCachedOnDisk(activity, cacheItem.cachedPath))) {
                                        activity.audioCacheService.setCompleted(trackFile, false);
                                        result = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(cacheEnabled && isCachedOnDisk(activity, cacheItem.cachedPath)) {
                                        activity.audioCacheService.setCompleted(trackFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackFile, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads start only when auto-download is allowed, and
                                // only for downloadable items that are not live streams.
                                if(autoDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadDefault(audioItem.url);
                                    }
                                } else if((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(trackFile, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left as it is in any other
                            // state.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(trackFile, newStatus);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    result = false;
                    AudioItem item;
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if(item != null) {
                            String trackFile = item.url;
                            if(activity.audioCacheService.isCached(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);
                                if(cacheItem.saved) {
                                    if(cacheEnabled && isCachedOnDisk(activity, cacheItem.cachedPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(trackFile, false);
                                } else {
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && isCachedOnDisk(activity, cacheItem.cachedPath)) {
                                        activity.audioCacheService.setCompleted(trackFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackFile, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and unboxing here cannot
            // meet null.
            Boolean resultBool = (Boolean)result;
            if(!this.isCancelled() && resultBool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the runnables and both service connections, and sets each field's starting value.
     * Lifecycle callbacks rely on these defaults, such as -1 for unset indices.
     */
    public Audio536114() {
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                int mediaPosition;
                if (Audio536114.this.audioService == null || Audio536114.this.seekBar == null) {
                    return;
                }
                mediaPosition = Audio536114.this.audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar is given -1 and the time
                // text shows 0:00.
                if (mediaPosition != -1) {
                    Audio536114.this.seekBar.setProgress(mediaPosition);
                    Audio536114.this.setCurrentTime(TimeFormat.format(mediaPosition));
                } else {
                    Audio536114.this.seekBar.setProgress(mediaPosition);
                    Audio536114.this.setCurrentTime("0:00");
                }
                // The runnable posts itself again only while playing, so a pause or stop ends the
                // loop. updatePlaybackUi starts it again later.
                if (Audio536114.this.audioService.isPlaying()) {
                    Audio536114.this.seekBar.postDelayed(Audio536114.this.progressUpdater, 1000L);
                }
            }
        };
        this.timeBlinkVisible = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareActionVisible = true;
        this.serviceBound = false;
        this.bindPending = false;
        // These starting colors stay until applyThemeColors runs at the end of onCreate or when
        // the toolbar swatch arrives.
        this.accentColor = -536870913;
        this.iconColor = -536870913;
        this.toast = null;
        this.playerType = PlaybackSource.STREAM;
        // -1 in each of these means unset: no pending permission step, no station yet, no
        // auto-play track and no known rotation.
        this.permissionItemIndex = -1;
        this.permissionRequestCode = -1;
        this.stationId = -1;
        this.autoPlayTrack = -1;
        this.displayRotation = -1;
        this.uiHandler = new Handler();
        this.timeBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio536114.this.currentTimeView != null) {
                    // The flag is applied and then flipped, and it starts false. So the first tick
                    // hides the time, the second shows it again, and so on.
                    if (Audio536114.this.timeBlinkVisible) {
                        Audio536114.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio536114.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio536114.this.timeBlinkVisible = !Audio536114.this.timeBlinkVisible;
                }
            }
        });
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The LocalBinder holds a reference to the service, which is unwrapped here and
                // used directly.
                Audio536114.this.audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
                Audio536114.this.serviceBound = true;
                Audio536114.this.updatePlaybackUi();
                if (Audio536114.this.audioService != null && Audio536114.this.isPlayingCurrentPlaylist() && Audio536114.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio536114.this.startBlinking();
                }
                // The two playlists are reconciled. If the service holds a non-empty playlist
                // equal to this one, the activity adopts the service's instance so both share the
                // same current index. If the service holds none or an empty one, it is given this
                // activity's playlist. A different non-empty playlist is left alone.
                if (Audio536114.this.playlist != null && Audio536114.this.audioService != null) {
                    Playlist servicePlaylist = Audio536114.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio536114.this.playlist.isSameAs(servicePlaylist)) {
                            Audio536114.this.playlist = servicePlaylist;
                            Audio536114.this.audioService.startIndex = 0;
                            Audio536114.this.audioService.setSkipResume(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) Audio536114.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio536114.this.audioService.setPlaylist(Audio536114.this.playlist);
                        Audio536114.this.audioService.startIndex = 0;
                        Audio536114.this.audioService.setSkipResume(false);
                    }
                    // An explicit auto-play index from the intent wins over the pending flag,
                    // which plays from index 0. Both are cleared so the play happens only once.
                    if (Audio536114.this.autoPlayTrack >= 0) {
                        Audio536114.this.playTrack(Audio536114.this.autoPlayTrack);
                        Audio536114.this.autoPlayTrack = -1;
                        Audio536114.this.autoPlayPending = false;
                    } else if (Audio536114.this.autoPlayPending) {
                        Audio536114.this.playTrack(0);
                        Audio536114.this.autoPlayPending = false;
                    }
                }
                Audio536114.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService is kept until onDestroy.
                Audio536114.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder service) {
                // Cache set-up runs in order: select the shared cache file, merge in and delete
                // the per-activity file, then start a sync task over the playlist.
                Audio536114.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
                Audio536114.this.cacheBound = true;
                Audio536114.this.audioCacheService.selectCache(CACHE_FILENAME);
                Audio536114.this.audioCacheService.mergeAndDelete(CACHE_BASE_FILENAME);
                Audio536114.this.cacheTask = new CacheSyncTask();
                Audio536114.this.cacheTask.activity = Audio536114.this;
                Audio536114.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clearing cacheBound lets the next onStart bind again; the cache service
                // reference itself is kept.
                Audio536114.this.cacheBound = false;
                Audio536114.this.cacheStatusTask = null;
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and the playlist's state are written on every pause, so they survive
        // the process being killed.
        this.saveScrollPosition();
        // This is true only between onRetainCustomNonConfigurationInstance and the next onPause.
        this.retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean getInfoOnConfigChange;
        Intent intent;
        ViewStub musicControls;
        ImageButton button;
        Display defaultDisplay;

        super.onCreate(savedInstanceState);
        // Every receiver in this class is registered with this local manager, and onStop
        // unregisters them.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio536114_activity_title);
        // The controls are inflated from a ViewStub. With NO_ID the inflated view keeps the id
        // given in its layout file.
        musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are cached for updatePlayPauseButtons, which also looks them up if they are
        // still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView =
                (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not resize the list.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station id is resolved once and then kept.
        if (this.stationId == -1) {
            this.stationId = StationInfo.getDefaultStationId(this);
        }
        // Restores the track info and refresh state saved in onSaveInstanceState, under the same
        // keys.
        if (savedInstanceState != null) {
            getInfoOnConfigChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = getInfoOnConfigChange;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A restored pending item means a metadata fetch was running; that counts as track
                // info in use, which affects the playlist age chosen below.
                getInfoOnConfigChange = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshActive =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getInfoOnConfigChange = false;
        }
        // AutoPlayTrack asks for a track index to start once the service and playlist are ready;
        // -1 means none.
        intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, the result arrives later through
        // PlaylistManagerReceiver, so the playlist is not built here.
        if (!Audio536114_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.hasExpandableTracks(this, R.array.Audio536114_track_types, R.array.Audio536114_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Loads the saved JSON with a maximum age of 86400000 ms, which is one day. If
                // track info was showing or being fetched, 0 is passed as the age instead.
                this.loadPlaylist((!this.trackInfoShowing && !getInfoOnConfigChange ? 86400000L : 0L));
            } else {
                // A playlist with no expandable tracks is built inline from the four resource
                // arrays and shown at once, with no call to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio536114/playlist_1";
                Playlist.PlaylistExpander resourceExpander = builder.fromResources(this, R.array.Audio536114_track_files,
                        R.array.Audio536114_track_titles, R.array.Audio536114_track_descriptions,
                        R.array.Audio536114_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // The class name is the playlist id, which is how isSameAs can recognise this
                // activity's playlist inside the shared service.
                resourceExpander.playlistId = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start the expansion flags are worked out here; after recreation they were
            // restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.hasExpandableTracks(this, R.array.Audio536114_track_types, R.array.Audio536114_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio536114_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read once here.
        defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the service this playlist and starts the service's play action at the
            // playlist's current index, or 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("quavonix.folk.radio.ws.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                getEventKey();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous is sent to the service. Otherwise
            // only the local selection moves and the list is redrawn, with no sound, and with no
            // playlist a toast appears.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle switches between SEQUENTIAL and SHUFFLE, and the toast names the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        MenuItem shareMenuItem;
        inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share item is always an action button with the share icon; otherwise it
        // is removed from the menu.
        if (this.shareActionVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need expanding. If an expansion started
        // before the menu existed, its action view is expanded now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshActive) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and rebuilds the playlist from resources
                // through the manager, which turns on the refresh indicator.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // The repeat items need a playlist; without one they report not handled, and the item
            // goes on to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String textToShare = "";
                // The share text comes from the service's current track when it has one:
                // listening_to with its title when the title is real, then a space and the url
                // when the item is playable.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(this.getString(R.string.no_track))) {
                        textToShare = this.getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isPlayable()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + currentTrack.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    textToShare = this.describeTrack(this.playlist.getCurrentItem());
                }
                // Falls back to listening_to with the station's name, so the share text is never
                // empty.
                if (textToShare.length() == 0) {
                    textToShare = this.getString(R.string.listening_to,
                            StationInfo.getStationName(this, this.stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                this.startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent payLoad = null;
        Intent downloadIntent;
        int itemIndex;
        AudioItem selectedItem;
        boolean changed;
        RecyclerView.Adapter adapter;

        // The item id carries the track index and the group id carries the action, as added in
        // onCreateItemContextMenu.
        itemIndex = item.getItemId();
        if(itemIndex == -1)
            return super.onContextItemSelected(item);
        switch(item.getGroupId()) {
            case CONTEXT_MENU_SET_RINGTONE:
                // Setting a sound takes two permission steps: WRITE_SETTINGS through the system
                // settings screen first, then storage through setSoundWithPermission.
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings())
                        this.setSoundWithPermission(CONTEXT_MENU_SET_RINGTONE, itemIndex);
                    else
                        this.requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, itemIndex);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings())
                        this.setSoundWithPermission(CONTEXT_MENU_SET_NOTIFICATION, itemIndex);
                    else
                        this.requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, itemIndex);
                }
                break;
            case CONTEXT_MENU_SET_ALARM:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings())
                        this.setSoundWithPermission(CONTEXT_MENU_SET_ALARM, itemIndex);
                    else
                        this.requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, itemIndex);
                }
                break;
            case CONTEXT_MENU_SHARE:
                if(this.shareEnabled) {
                    // Shares one track's description. A missing item or playlist shows a toast and
                    // starts no share.
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemIndex);
                        if(selectedItem != null) {
                            String title = this.describeTrack(selectedItem);
                            if(title.length() == 0) {
                                title = this.getString(R.string.listening_to, StationInfo.getStationName(this, this.stationId));
                            }
                            payLoad = new Intent("android.intent.action.SEND");
                            payLoad.setType("text/plain");
                            payLoad.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(payLoad != null)
                        this.startActivity(payLoad);
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                // Stores the item and shows the progress dialog; preparing that dialog starts the
                // metadata fetch.
                if(this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemIndex);
                    if(selectedItem != null) {
                        this.pendingItem = selectedItem;
                        this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                // Download the track and start playing it once cached.
                if(this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemIndex);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        // Two separate request codes from RequestCodes.nextCode() keep the load and
                        // play PendingIntents distinct. PendingIntent.getService with the same
                        // code and an equivalent intent returns the existing one.
                        int requestCode = RequestCodes.nextCode();
                        Playlist playDLList = this.playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("quavonix.folk.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.folk.radio.ws.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
                        if(playDLList != null)
                            playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYLIST_ID", playDLList.id);
                        playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Audio536114_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("quavonix.folk.radio.ws.extra.TITLE", trackTitle);
                        // The play intent carries a PendingIntent for the manager's load of the
                        // saved JSON, along with the playlist id, the manager's action prefix and
                        // the title. It is passed inside the autoplay PendingIntent.
                        Intent loadIntent = Audio536114_PlaylistManager.buildLoadIntent(this, "Audio536114_playlist.json");
                        playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            // A bound cache service downloads directly with the autoplay intent;
                            // otherwise the same request is sent to the cache service as a
                            // DOWNLOAD intent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                            } else {
                                downloadIntent = new Intent("quavonix.folk.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemIndex);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        // Downloads without auto-play, through the bound service when there is one
                        // and otherwise through a DOWNLOAD intent with AUTOPLAY false.
                        if(this.audioCacheService == null) {
                            downloadIntent = new Intent("quavonix.folk.radio.ws.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadDefault(selectedItem.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if(this.playlist != null && this.audioCacheService != null) {
                    selectedItem = this.playlist.getItem(itemIndex);
                    if(selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            // Play and play-download both go through playTrack with the row index.
            case 14:
            case 15:
                this.playTrack(itemIndex);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when this row is the service's current track in this
                // playlist; for any other row they do nothing.
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setSkipResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setSkipResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to its start.
                if(this.audioService != null && this.playlist != null) {
                    changed = false;
                    // On the current track, the service seeks to 0 and the cached position is
                    // cleared. On any other row, only the cached position is cleared, which needs
                    // the cache service. The list redraws only if something changed.
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setSkipResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUrl(itemIndex), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getItemUrl(itemIndex), 0);
                        changed = true;
                    }
                    if(changed) {
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    selectedItem = this.playlist.getItem(itemIndex);
                    if(selectedItem != null) {
                        // Deletes the downloaded copy, directly when bound and otherwise by a
                        // DELETE intent to the cache service.
                        if(this.audioCacheService == null) {
                            downloadIntent = new Intent("quavonix.folk.radio.ws.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", selectedItem.url);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.deleteCache(selectedItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu items that match the current modes. Any repeat mode other than ALL_TRACKS
     * and ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode playMode;
        MenuItem shuffleMenu;
        SubMenu shuffleSubmenu;
        int shuffleMenuItemId;
        MenuItem shuffleMenuItem;
        MenuItem repeatMenu;
        SubMenu repeatSubMenu;
        int repeatMenuId;
        MenuItem repeatMenuItem;

        shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            shuffleSubmenu = shuffleMenu.getSubMenu();
            if(shuffleSubmenu != null) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                else
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                shuffleMenuItem = shuffleSubmenu.findItem(shuffleMenuItemId);
                if(shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(true);
            }
        }
        repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            repeatSubMenu = repeatMenu.getSubMenu();
            if(repeatSubMenu != null) {
                playMode = this.getRepeatMode();
                repeatMenuId = R.id.repeat_mode_off;
                switch(playMode) {
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                repeatMenuItem = repeatSubMenu.findItem(repeatMenuId);
                if(repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 are the menu groups passed by setSoundWithPermission, and they map to
     * ringtone types 1, 2 and 4. Both pending fields are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
        switch(permissionCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                // An empty result array means the request was interrupted, so nothing is set.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtoneFromItem(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtoneFromItem(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setRingtoneFromItem(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // 50 is the request code that requestWriteSettingsPermission uses for the settings
            // screen. If the user granted the permission, the stored sound request moves on to the
            // storage step; otherwise it is dropped.
            case 50:
                if(this.canWriteSettings()) {
                    if(this.permissionRequestCode != -1 && this.permissionItemIndex != -1)
                        this.setSoundWithPermission(this.permissionRequestCode, this
                                .permissionItemIndex);
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset of the info dialog is recorded
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback source preference is read again on every start, so a change made elsewhere
        // takes effect on return.
        this.playerType = PodcastPreferences.getPlaybackSource(this);
        // The bind uses the START action. bindPending stops a second bind while the first
        // connection is still on its way, and onStop clears it.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent startIntent = new Intent("quavonix.folk.radio.ws.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if it is not already there, so repeated
        // onStart calls do not register twice.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.folk.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.folk.radio.ws.Audio536114.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Updates the controls from whatever state is known now; the service connection updates
        // them again once bound.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, when it is left to finish.
        if (this.playlistExpandable) {
            if (!Audio536114_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        // Cancels the cache sync, whose loop checks for cancellation on each item.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even when the bind is only pending, then clears both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped so they are looked up again after
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, an EXPANDED status runs the expansion again and a SAVED
        // status reloads the saved JSON with the one-day age.
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio536114_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if(playlistStatus == PlaylistStatus.SAVED)
                this.loadPlaylist(86400000L);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and drops the references to the pending item and the service.
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch(dialogType) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                Audio536114.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio536114.this.trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, but only
                // if a fetch task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(Audio536114.this.metadataTask != null) {
                            Audio536114.this.metadataTask.cancel(true);
                            Audio536114.this.metadataTask = null;
                            Audio536114.this.pendingItem = null;
                            Audio536114.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        View headingView;
        View lineView;
        TextView textView;
        TextView titleView;

        super.onPrepareDialog(dialogType, dialog);
        // Each optional section, artist, album, year, Shoutcast and description, shows its
        // heading, divider and text only when its text is non-empty, and otherwise hides all
        // three.
        if(dialogType == DIALOG_TRACK_INFO) {
            if(this.trackInfoShowing && this.trackInfoView != null) {
                titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(this.getString(R.string.track_has_no_title));
                }

                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is applied in a post, after layout, using the offset saved
                        // before recreation or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio536114.this.trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if(dialogType == DIALOG_TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog starts the fetch. Live streams ask Shoutcast for stats
            // unless the url matches lastBadHtml, in which case the dialog shows with empty stats
            // at once.
            final AudioItem requestedItem = this.pendingItem;
            if(requestedItem != null) {
                if(requestedItem.source.isLive()) {
                    if(this.isNewHtml(requestedItem.url)) {
                        this.pendingItem = requestedItem;
                        StreamLoadListener streamListener = new StreamLoadListener(this, requestedItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requestedItem.url});
                        return;
                    }
                    this.showTrackInfo(requestedItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = requestedItem;
                // Items that aren't live streams never show listener stats; the tags read from the
                // file fill artist, album and year, and a non-empty tag title replaces the item's.
                TrackInfoTask.Callback loadListener = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year) {
                        Audio536114.this.metadataTask = null;
                        Audio536114.this.pendingItem = null;
                        if (Audio536114.this.uiHandler != null) {
                            Audio536114.this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio536114.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    // The callback runs off the UI thread, so the result is posted
                                    // through uiHandler before the dialogs are touched.
                                    Audio536114.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : requestedItem.title;
                                    Audio536114.this.trackInfoAlbum = album;
                                    Audio536114.this.trackInfoArtist = artist;
                                    Audio536114.this.trackInfoYear = year;
                                    Audio536114.this.trackInfoShoutcast = "";
                                    Audio536114.this.trackInfoDescription = requestedItem.description;
                                    Audio536114.this.trackInfoScrollY = 0;
                                    Audio536114.this.trackInfoShowing = true;
                                    Audio536114.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoError() {
                        Audio536114.this.metadataTask = null;
                        Audio536114.this.pendingItem = null;
                        if (Audio536114.this.uiHandler != null) {
                            Audio536114.this.uiHandler.post(new TrackInfoErrorRunnable(Audio536114.this));
                        }
                    }
                };
                // Assets are opened from the playlist's folder. For example, folder audio and file
                // a.mp3 give audio/a.mp3, and an empty or null folder uses the file name alone.
                if(requestedItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(loadListener);
                    this.metadataTask = assetTask;
                    try {
                        String fileName = requestedItem.url;
                        String folder = this.playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if(this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio536114.this.showTrackInfo(requestedItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other non-live item has its tags read from its url by the stream task.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(loadListener);
                this.metadataTask = streamTask;
                streamTask.execute(new String[]{requestedItem.url});
                return;
            }
            // With no pending item, as after a recreation that lost it, the progress dialog is
            // just removed.
            if(this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio536114.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536114_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    private static String getEventKey() {
        // Always gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @brief Get the parent's classnames
     * @return An array of strings with the classnames of the parents in the
     * heirarchy.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @brief Set the activity's content view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * @brief Whether the toolbar should be enabled in this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds listening_to text from a track. With a title, the non-empty artist, album and year go
     * in parentheses, separated by commas. For example, title Song, artist A, no album and year
     * 1999 give "Song (A, 1999)", and a playable item then adds a space and its url.
     */
    private String describeTrack(AudioItem track) {
        String detail;
        String album;
        String artist;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (track != null) {
            String desc = track.title;
            if (desc != null && desc.length() > 0) {
                artist = track.artist;
                album = track.album;
                year = track.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc = desc + " (";
                    if (hasArtist) {
                        desc = desc + artist;
                        if (hasAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            desc = desc + album;
                            if (hasYear) {
                                desc = desc + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                desc = desc + year;
                            }
                        }
                    }
                    desc = desc + ")";
                }
                detail = desc;
                if (track.isPlayable()) {
                    if (detail.length() > 0) {
                        detail = detail + " ";
                    }
                    detail = detail + track.url;
                }
            } else {
                // Without a title the text is the url alone, or empty when the url is null or
                // empty.
                detail = track.url;
                if (detail != null && detail.length() > 0) {
                    detail = track.url;
                } else {
                    detail = "";
                }
            }
        } else {
            detail = "";
        }
        return this.getString(R.string.listening_to, detail);
    }

    /**
     * type is the menu group (1 ringtone, 2 notification, 3 alarm) and index is the track. They
     * are stored in permissionRequestCode and permissionItemIndex so the permission callbacks
     * can resume. With storage permission already granted, the sound is set at once and both
     * fields go back to -1.
     */
    private void setSoundWithPermission(int type, int index) {
        this.permissionRequestCode = type;
        this.permissionItemIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a rationale dialog comes first. OK asks for storage
            // permission with the stored group as the request code; any other button or a cancel
            // drops the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio536114.this.permissionRequestCode = -1;
                                Audio536114.this.permissionItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio536114.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio536114.this.permissionRequestCode);
                                break;
                            default:
                                Audio536114.this.permissionRequestCode = -1;
                                Audio536114.this.permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio536114.this.permissionRequestCode = -1;
                        Audio536114.this.permissionItemIndex = -1;
                    }
                });
            } else {
                // The menu group is the request code, so onRequestPermissionsResult can tell which
                // sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            if(type == CONTEXT_MENU_SET_RINGTONE)
                this.setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
            else if(type == CONTEXT_MENU_SET_NOTIFICATION)
                this.setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
            else if(type == CONTEXT_MENU_SET_ALARM)
                this.setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is not older than maxAge milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylist = new Intent("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.LOAD", null, this, Audio536114_PlaylistManager.class);
        loadPlaylist.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", "Audio536114_playlist.json");
        loadPlaylist.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadPlaylist);
    }

    /**
     * The same click listener is given to both buttons, so callers switch on the button id to tell
     * OK from cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Called with Shoutcast stats or with the empty sentinel. It clears the fetch state at once
     * and builds the dialog text on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata stats) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String separator;
                    String shoutcastInfo;
                    Audio536114.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Stats are compared with the empty sentinel by identity. Real stats add the
                    // song title under the item title, after two line breaks, plus lines for
                    // server status, current and unique listeners, peak, maximum and bitrate.
                    if(stats != null && stats != ShoutcastMetadata.empty()) {
                        separator = System.getProperty("line.separator");
                        if(stats.getSongTitle().length() > 0)
                            Audio536114.this.trackInfoTitle = item.title + separator + separator + stats
                                    .getSongTitle();
                        else {
                            Audio536114.this.trackInfoTitle = item.title;
                        }
                        int statusResId =
                                (stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = Audio536114.this.getString(statusResId) + separator
                                + Audio536114.this.getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners)
                                + separator + Audio536114.this.getString(R.string.metadata_peak_listeners,
                                stats.peakListeners) + separator
                                + Audio536114.this.getString(R.string.metadata_max_listeners,
                                stats.maxListeners) + separator
                                + Audio536114.this.getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        Audio536114.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Audio536114.this.trackInfoShoutcast = shoutcastInfo;
                    // Stream info has no tags, so artist, album and year are blanked and their
                    // sections stay hidden.
                    Audio536114.this.trackInfoArtist = "";
                    Audio536114.this.trackInfoAlbum = "";
                    Audio536114.this.trackInfoYear = "";
                    Audio536114.this.trackInfoDescription = item.description;
                    Audio536114.this.trackInfoScrollY = 0;
                    Audio536114.this.trackInfoShowing = true;
                    Audio536114.this.showDialog(DIALOG_TRACK_INFO);
                    Audio536114.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL resets the
     * shuffle icon and tints it with the plain icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button;
        int shuffleColor;

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = this.iconColor;
                    break;
                case SHUFFLE:
                    shuffleColor = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        // The local playlist is reordered when shuffle is turned on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if(this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when it is a different instance from the
            // local one, so a shared playlist is not shuffled twice.
            if(mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The mode is saved by name under PLAYLIST_MODE with a blocking commit;
                // getShuffleMode reads it back first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the on-screen toggle shows a toast.
        if(toastMessage != null && toastMessage.length() > 0)
            this.showToast(toastMessage);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;
        int color;

        indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the
            // accent, OFF with the plain icon color.
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        SharedPreferences prefs;

        // The mode is applied to the service and the local playlist, shown on the icon, and saved
        // under REPEAT_MODE, which getRepeatMode reads first.
        if(this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if(this.playlist != null)
            this.playlist.repeatMode = mode;
        this.updateRepeatIndicator(mode);
        prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean running;

        // Pause shows only while playing this activity's own playlist. For example, while the
        // service plays another screen's playlist this screen shows play.
        running = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (running) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (running) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String url) {
        // Null urls count as not new, as does the url held in lastBadHtml.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static boolean isCachedOnDisk(Audio536114 activity, String inUri) {
        // The cache service must be bound and the path must name a file that exists. The sync task
        // calls this from its background thread.
        return activity.audioCacheService != null && inUri != null && inUri.length() > 0
                && new File(inUri).exists();
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    // Keeps the service's current track when the playlist is reloaded.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // This is called after this.playlist is replaced, so the test compares with the
                // new playlist. A service playlist that neither matches it nor is the same as it
                // is left alone, and the new playlist is not handed over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the playing item.
                    // Otherwise the item is looked up in the new playlist, first as an item and
                    // then by url. An index that is not valid leaves the new playlist's selection
                    // unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes on the service's player state, so rows show the right
                // play or pause marks.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // This runs even when the service had no playlist, so a service is always handed the
            // new one. startIndex is reset on every hand-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // The request is stored first. OK opens the system screen for changing system settings for
        // this package, and onActivityResult takes the request up again; any other button or a
        // cancel drops it.
        this.permissionRequestCode = type;
        this.permissionItemIndex = index;
        String message = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio536114.this.permissionRequestCode = -1;
                                Audio536114.this.permissionItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:quavonix.folk.radio.ws"));
                                Audio536114.this.startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                Audio536114.this.permissionRequestCode = -1;
                                Audio536114.this.permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio536114.this.permissionRequestCode = -1;
                        Audio536114.this.permissionItemIndex = -1;
                    }
                });
    }

    private void setTotalTime(String time) {
        // Looked up on first use and cached, so calls made before the controls exist do nothing.
        if(this.totalTimeView == null)
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    private void applyThemeColors(int accentColor) {
        int toolbarThemeResId;

        // With -1, the accent is the primary color of the toolbar theme. If that theme attribute
        // does not resolve, the earlier accent stays.
        if (accentColor == -1) {
            toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // The icon color defaults to the accent and is replaced by the toolbar theme's secondary
        // color, for which the accent is given as the fallback.
        this.iconColor = this.accentColor;
        toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.accentColor);
        }
        // The transport controls and both time labels use the accent; the shuffle and repeat icons
        // use the icon color until updateModeIndicators tints them for their mode.
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView trackTime = (TextView)this.findViewById(R.id.time_current);
        if(trackTime != null) {
            trackTime.setTextColor(this.accentColor);
        }
        ImageView previousImage = (ImageView)this.findViewById(R.id.prev);
        if(previousImage != null) {
            previousImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    private void setRingtoneFromItem(int position, int type) {
        AudioItem item;

        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and a phone for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need telephony. For example, a device with no phone can
                        // still set an alarm sound, while setting a ringtone shows the wifi toast.
                        if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The work goes to SetRingtoneService along with the item, the
                            // playlist folder and the RingtoneManager type.
                            Intent itemIntent = new Intent(this, SetRingtoneService.class);
                            itemIntent.putExtra("quavonix.folk.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                            itemIntent.putExtra("quavonix.folk.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            itemIntent.putExtra("quavonix.folk.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(itemIntent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                            this.ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(final String time) {
        if(this.currentTimeView == null)
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    /**
     * Puts the seek bar back to zero and shows 0:00, looking the bar up if it has not been found
     * yet.
     */
    private void resetProgress() {
        if(this.seekBar == null)
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null)
            this.seekBar.setProgress(0);
        this.setCurrentTime("0:00");
    }

    private void playTrack(int index) {
        Intent playIntent;
        // The selection moves even when no service is bound, so the row is marked before playback
        // can start.
        if(this.playlist != null)
            this.playlist.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Playback always hands this playlist to the service and starts the play action at the
            // given index.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setSkipResume(false);
            playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("quavonix.folk.radio.ws.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not bound, a bind is started with the play intent and the UI waits
            // for onServiceConnected to update.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps RingtoneManager types to display names. Any other type throws; callers in this
        // class pass only these three.
        int id;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(id);
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no view exists yet, so it can still be saved and shown
        // again after recreation.
        this.statusText = title;
        if(this.trackTitleView == null)
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if(this.trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // First the manager's current playlist is set to one built from the path, modes and id,
        // then expansion of the four resource arrays is requested with save-after-expanding set.
        // The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio536114_PlaylistManager.class);
        Playlist.PlaylistExpander expandList = new Playlist.PlaylistExpander(this);
        expandList.path = "Audio536114/playlist_1";
        expandList.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expandList.shuffleMode = this.getShuffleMode();
        expandList.repeatMode = this.getRepeatMode();
        expandList.playlistId = this.getClass().getName();
        Audio536114_PlaylistManager.setCurrentPlaylist(expandList.build());
        expandIntent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536114_track_files);
        expandIntent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536114_track_titles);
        expandIntent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536114_track_descriptions);
        expandIntent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536114_track_types);
        expandIntent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", "Audio536114_playlist.json");
        expandIntent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    private void refreshAdapter() {
        if(this.recyclerView == null)
            return;
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap its playlist.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio536114));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        this.restoreScrollPosition();
        if(this.playlist != null && this.audioService != null) {
            // A pending auto-play starts only if the service is stopped, or paused on a different
            // playlist. For example, a service paused on this same playlist is not restarted. The
            // request is used up either way.
            if(this.autoPlayTrack >= 0) {
                boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame)
                    this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else {
                // With no request pending the method returns here, since there is nothing to
                // clear.
                if(!this.autoPlayPending)
                    return;
                boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame)
                    this.playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat preferences live in this private file, apart from the activity's own
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("quavonix.folk.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win. Since a missing key reads as OFF, the playlist and service fallbacks
        // apply only when loadRepeatPref gives null, which happens only when there are no
        // preferences.
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else {
                if(this.audioService != null)
                    mode = this.audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: a missing preference reads as SEQUENTIAL, and the fallbacks
        // apply only without preferences.
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                if(this.audioService != null)
                    mode = this.audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode;
        if(prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode;
        if(prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences scrollPrefs = this.getPreferences(MODE_PRIVATE);
        int index;
        if(scrollPrefs != null) {
            // Scrolls to the row saved in the activity's own preferences, or row 0 if none was
            // saved.
            index = scrollPrefs.getInt(PREFKEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        int index;
        if(this.layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible; the
            // playlist's player state and current index are stored alongside it.
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // This is the guard used throughout: the service is known and its playlist is the same as
        // this activity's.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Before API 23, WRITE_SETTINGS was granted at install, so the check passes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        // A missing telephony manager counts as a phone; only an explicit PHONE_TYPE_NONE rules
        // ringtones out.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // The string matches Environment.MEDIA_MOUNTED, so read-only or missing storage fails.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        boolean pending;

        pending = true;
        // If the menu item exists its action view expands now; otherwise refreshActive stays true
        // and onCreateOptionsMenu expands it later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.refreshActive = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshActive = false;
    }

    private void updatePlaybackUi() {
        SeekBar.OnSeekBarChangeListener seekBarListener;
        String time;
        // The seek bar is looked up again on each call, because onStop drops the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service's title is shown only when no title view is cached yet, no text
                    // was shown, or the text is no_track, so error or now-playing text already on
                    // screen is kept.
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // While playing, the once-a-second progress loop starts.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the
                        // service's; the time label follows the drag either way.
                        if (fromUser && Audio536114.this.audioService != null) {
                            if (Audio536114.this.isPlayingCurrentPlaylist()) {
                                Audio536114.this.audioService.seekTo(progress);
                            }
                            Audio536114.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(seekBarListener);
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Without this playlist in the service, the controls go back to idle: bar disabled,
            // both times 0:00, title no_track, no blink, rows redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.SAVE", null, this,
                Audio536114_PlaylistManager.class);
        saveIntent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", "Audio536114_playlist" +
                ".json");
        // The manager saves whatever is its current playlist, so it is set to this instance before
        // SAVE is sent.
        Audio536114_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void updateModeIndicators() {
        // Reads the modes through the getters, so saved preferences decide which icons are shown.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    // Blinks the elapsed-time view while playback is paused.
    private void startBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    private void stopBlinking() {
        // Nothing happens until the time view has been found, and stopping always leaves the view
        // visible so a pause blink cannot leave it hidden.
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Groups 11 to 19, handled in onContextItemSelected: downloads for remote files, playback,
     * and the downloaded file's own items once the cache holds it.
     */
    private void addDownloadAndPlaybackItems(ContextMenu menu, AudioItem item, int index) {
        if (item == null) {
            return;
        }
        // Download, download-and-play and cancel appear only for downloadable items that are not
        // live streams.
        if (item.isDownloadable() && !item.source.isLive()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        // cached is true only with a bound cache service that holds a file for this url; it
        // decides the play-download, restart and delete entries.
        boolean cached = this.audioCacheService != null && this.audioCacheService.hasCachedFile(item.url);
        if (cached) {
            menu.add(15, index, 0, R.string.audio_context_menu_play_download);
        }
        if (this.isPlayingCurrentPlaylist()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Restart needs either a cached copy, to reset its position, or this playlist playing in
        // the service, to seek.
        if (cached || this.isPlayingCurrentPlaylist()) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        // Only valid indices get a menu. Every entry's item id is the row index, and its group id
        // is the action that onContextItemSelected switches on.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which matches the check in
            // setRingtoneFromItem.
            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            this.addDownloadAndPlaybackItems(menu, item, index);
        }
    }
}
