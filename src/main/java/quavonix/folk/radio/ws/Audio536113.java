/*
 * Shows a playlist of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps per-track download records. The playlist is built directly from
 * resource arrays, or, when some tracks need expanding, it comes from Audio536113_PlaylistManager,
 * which loads, expands and saves it in the background and reports back through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. The two ServiceConnection callbacks
 * pass service state back into the screen, and AudioServiceReceiver then keeps the buttons, seek
 * bar and title in step with the player. Per-track context menu entries set ringtones through a
 * two-stage permission flow, manage downloads and open a track info dialog filled by background
 * tasks, while shuffle and repeat modes are stored in shared preferences and copied to both the
 * activity's and the service's playlist.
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
 * The activity is the click listener for its control buttons and the item-click and context-menu
 * listener for the PlaylistAdapter it installs in refreshList. All those callbacks therefore land
 * in this one object and read and write the same fields, mostly on the UI thread; only
 * CacheSyncTask reads them from a background thread.
 */
public class Audio536113 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * A single checker is held in a static field and shared by every instance; isParentReachable
     * asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no station has been picked yet. onCreate replaces it with StationInfo's default id,
     * and both share actions use it to name the station when there is no track text to share.
     */
    int stationId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request code of a ringtone action waiting on a permission prompt or the system settings
     * screen: 1 ringtone, 2 notification, 3 alarm, -1 none. It always travels with
     * pendingItemIndex, and every path that ends the flow resets both to -1 together.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the chosen item, or -1 when none is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * STREAM until the first onStart, which replaces it each time from PodcastPreferences.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast
     * already on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so almost
     * every method checks it for null before use; many also check isPlayingThisPlaylist so state
     * from another screen's playlist is ignored.
     */
    private AudioService audioService;
    /**
     * Each receiver field also serves as a registration flag: onStart registers a receiver only
     * while its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound becomes true when onServiceConnected runs; bindRequested marks a bindService
     * call already made, so onStart and playTrackAt do not bind twice before the connection
     * arrives. onStop unbinds when either is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate which context menu and options menu entries are offered; the ringtone entry
     * additionally needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The playlist shown in the list. It may be swapped for a loaded or expanded playlist, or for
     * the service's own instance when isSameAs reports they match, which is why comparisons with
     * the service use isSameAs and not reference equality.
     */
    private Playlist playlist;
    /**
     * True when some track type needs expanding. Only then is the playlist managed by the playlist
     * manager service, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first place that sees both a playlist and a bound service (refreshList or
     * onServiceConnected) plays track 0 and clears it; a pending autoPlayTrack takes priority.
     */
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * True while the track info dialog should be visible. Saved across recreation, and in onCreate
     * it makes the playlist load pass a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found. Saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. onCreate sets it only for
     * expandable playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh item whose action view expands to show the spinner; null while there is no menu
     * or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The running cache reconciliation task, started on each cache connection and cancelled in
     * onStop.
     */
    private Audio536113.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoad;
    /**
     * The visibility the next blink tick applies to the elapsed time view.
     */
    private boolean timeVisible = false;
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tints for primary controls and for inactive indicators until applyThemeColors replaces them
     * with theme or toolbar colours.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;

    /**
     * A Handler built without a Looper argument uses the constructing thread's looper, here the
     * main thread, so the background info callbacks post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once by refreshList
     * or onServiceConnected, whichever first sees both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to the title view, kept even while the view has not been found.
     * updatePlaybackUi compares it with the no_track string, and it is saved with the instance
     * state.
     */
    private String statusText;

    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the content of the track info dialog. The info callbacks fill them,
     * onPrepareDialog copies them into the view, and all are saved and restored so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before showDialog(3), saved with the instance
     * state, and cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The background info lookup in progress; cancelling dialog 3 or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url whose info lookup isNotLastBadUrl rejects. The volatile modifier makes a value written
     * on another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Finishes a binding made in onStart or playTrackAt. It adopts the service's playlist when
     * that matches this screen's, hands this screen's playlist to a service that has none, and
     * then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder holding a reference to the service object, which is used
            // directly; get() may yield null, and later checks allow for that.
            Audio536113.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            Audio536113.this.serviceBound = true;
            // The UI is redrawn before the playlist hand-off below, so a connection to a service
            // busy with another playlist still shows the idle look.
            Audio536113.this.updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time display that
            // marks the paused state.
            if (Audio536113.this.audioService != null && Audio536113.this.isPlayingThisPlaylist()
                    && Audio536113.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio536113.this.startBlinking();
            }

            if (Audio536113.this.playlist != null && Audio536113.this.audioService != null) {
                Playlist servicePlaylist = Audio536113.this.audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and gets this screen's
                // playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio536113.this.playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means later shuffle and index changes on
                        // this.playlist affect the very object the service is playing.
                        Audio536113.this.playlist = servicePlaylist;
                        // As at the other hand-offs in this class, startIndex is reset to 0 and
                        // skip-resume is cleared along with the playlist.
                        Audio536113.this.audioService.startIndex = 0;
                        Audio536113.this.audioService.setSkipResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio536113.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play, so it receives this screen's playlist.
                    Audio536113.this.audioService.setPlaylist(Audio536113.this.playlist);
                    Audio536113.this.audioService.startIndex = 0;
                    Audio536113.this.audioService.setSkipResume(false);
                }

                // A track requested through the intent wins over needsRefresh; both requests are
                // cleared so neither repeats on a later connection. Example: AutoPlayTrack 3 plays
                // index 3 and leaves autoPlayTrack at -1 and needsRefresh false.
                if (Audio536113.this.autoPlayTrack >= 0) {
                    Audio536113.this.playTrackAt(Audio536113.this.autoPlayTrack);
                    Audio536113.this.autoPlayTrack = -1;
                    Audio536113.this.needsRefresh = false;
                } else if (Audio536113.this.needsRefresh) {
                    Audio536113.this.playTrackAt(0);
                    Audio536113.this.needsRefresh = false;
                }
            }

            // Runs even when there is no playlist yet, using the stored modes or the defaults.
            Audio536113.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the audioService reference is left as it is.
            Audio536113.this.serviceBound = false;
        }
    };
    /**
     * On connect it selects the shared audio_cache.dat, calls mergeAndDelete with the
     * screen-specific Audio536113_cache.dat, and then starts CacheSyncTask to reconcile every
     * track's cache record. On disconnect it resets the flag and drops pendingLoad.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio536113.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio536113.this.cacheBound = true;
            // The cache file is selected before the merge call, so the merge works against the
            // selected cache.
            Audio536113.this.audioCacheService.selectCache("audio_cache.dat");
            Audio536113.this.audioCacheService.mergeAndDelete("Audio536113_cache.dat");
            // The task reads the activity's fields directly, so its activity field must be set
            // before execute.
            Audio536113.this.cacheSyncTask = new CacheSyncTask();
            Audio536113.this.cacheSyncTask.activity = Audio536113.this;
            Audio536113.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio536113.this.cacheBound = false;
            Audio536113.this.pendingLoad = null;
        }
    };
    /**
     * BlinkController calls this runnable repeatedly while playback is paused, flipping the
     * elapsed time between visible and invisible; stopBlinking stops the controller and forces the
     * view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // The time view is looked up lazily, so a tick before the first lookup does nothing.
            if (Audio536113.this.currentTimeView != null) {
                int visibility;
                // timeVisible holds the state to apply on this tick and is flipped afterwards.
                if (Audio536113.this.timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                Audio536113.this.currentTimeView.setVisibility(visibility);
                Audio536113.this.timeVisible = !Audio536113.this.timeVisible;
            }
        }
    });
    // Refreshes the seek bar and the elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio536113.this.audioService != null) {
                if (Audio536113.this.seekBar != null) {
                    int position = Audio536113.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the bar is then
                    // given -1 and the text reads 0:00.
                    if (position != -1) {
                        Audio536113.this.seekBar.setProgress(position);
                        Audio536113.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio536113.this.seekBar.setProgress(position);
                        Audio536113.this.setCurrentTimeText("0:00");
                    }
                    // The updater reschedules itself only while playing, so the loop ends on its
                    // own after a pause or stop; updatePlaybackUi starts it again.
                    if (Audio536113.this.audioService.isPlaying()) {
                        Audio536113.this.seekBar.postDelayed(Audio536113.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then artist, album and year in parentheses
     * when any is present, then the url for playable items; with no title it falls back to the
     * bare url. Example: title "Song", artist "A", no album, year "1999" and a playable url "u"
     * give "Song (A, 1999) u", which is then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a playable item reads "title url" and
                // a non-playable one just the title.
                text = item.isPlayable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of the ringtone flow: storage write permission is needed before setRingtone
     * runs. The request code and item index are recorded first so the permission result callback
     * can finish the job after the prompt, and the index is what setRingtone eventually reads.
     */
    private void applyRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // When storage write is already allowed, it falls straight through to setRingtone.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, a confirm dialog asks first;
            // only its OK button leads to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than OK clears the pending request so a later grant
                        // cannot act on it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio536113.this.pendingRequestCode = -1;
                                Audio536113.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The recorded request code is reused as the permission request
                                // code, so onRequestPermissionsResult receives 1, 2 or 3 and knows
                                // which ringtone type to set.
                                ActivityCompat.requestPermissions(Audio536113.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio536113.this.pendingRequestCode);
                                return;
                            default:
                                Audio536113.this.pendingRequestCode = -1;
                                Audio536113.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio536113.this.pendingRequestCode = -1;
                        Audio536113.this.pendingItemIndex = -1;
                    }
                });
                // Returning here keeps the pending code and index; the dialog buttons or the
                // permission result decide whether they are used or cleared.
                return;
            }
            // The request code doubles as the ringtone selector, which is why
            // onRequestPermissionsResult switches on the same three values.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types.
        switch (requestCode) {
            case 1:
                this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            // Other request codes set nothing but still fall through to clear the pending state
            // below.
            default:
                break;
        }
        // Cleared after an immediate apply so that a later activity result or permission callback
        // cannot repeat the action.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis as the
     * MAX_AGE extra. onCreate passes 86400000 ms (24 hours) normally and 0 when track info is
     * being restored, and onRestart passes 24 hours. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("quavonix.folk.radio.ws.Audio536113.PlaylistManager.action.LOAD", null, this,
                Audio536113_PlaylistManager.class);
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", "Audio536113_playlist.json");
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * One listener serves both OK and Cancel, so it must switch on the button id; dismissing with
     * back or by touching outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Fills the info dialog fields for a live stream item. Artist, album and year are always
     * blanked so their sections hide, and the description always comes from the item.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastInfo;
        // The metadata is compared by reference with ShoutcastMetadata.empty(); null or that value
        // leaves only the item title and an empty stream section.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // The current song goes under the item title after one blank line. Example: item
            // "Radio X" and song "Y" give "Radio X", an empty line, then "Y"; an empty song title
            // leaves "Radio X".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // The stream section has five lines: online or offline (a non-zero serverStatus means
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Result callback for a live stream lookup. The task and pending item are cleared at once,
     * while the dialog swap is posted to the UI thread because the callback may arrive from the
     * lookup's thread.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // On the UI thread the progress dialog (3) is removed and the info dialog (2) shown,
            // with scroll reset to the top for the new content.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio536113.this.removeDialog(3);
                    Audio536113.this.fillShoutcastTrackInfo(item, metadata);
                    Audio536113.this.trackInfoScrollY = 0;
                    Audio536113.this.showingTrackInfo = true;
                    Audio536113.this.showDialog(2);
                    Audio536113.this.isNotLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button from the mode: SEQUENTIAL shows the shuffle icon in the secondary
     * colour, SHUFFLE keeps the current icon in the control colour, and any other value falls back
     * to the secondary look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = this.controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message when it is non-empty
     * (menu choices pass null, so they show nothing).
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Turning shuffle on reorders the list immediately; turning it off only changes the
            // mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it is a different object, so a shared
            // instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread and returns whether the write
                // succeeded; the result is not checked.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks icon and tint from the mode: OFF is the plain repeat icon in the secondary colour,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the control colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, redraws the indicator, stores the
     * mode under REPEAT_MODE and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            // The service receives the mode through its setter even when it is playing another
            // screen's playlist.
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this screen's playlist, so playback started from another screen leaves the play button
     * visible here. Both buttons are looked up lazily because the method can run before the
     * controls are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    // True unless the url is the one that last failed to deliver Shoutcast info.
    private boolean isNotLastBadUrl(String url) {
        // A null url counts as bad, so a live item without a url skips the network lookup and
        // shows empty metadata.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Returns false when the cache service is unbound or the path is null or empty; otherwise it
     * reports whether the file exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * First stage of the ringtone flow on platforms where writing system settings needs the user's
     * approval. The request is recorded, then a confirm dialog offers the system screen;
     * onActivityResult later re-checks the permission and continues with
     * applyRingtoneWithPermission using the recorded values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio536113.this.pendingRequestCode = -1;
                        Audio536113.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this app's package with request code
                        // 50, the code onActivityResult waits for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:quavonix.folk.radio.ws"));
                        // The pending code and index are kept here, since the flow continues in
                        // onActivityResult.
                        Audio536113.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio536113.this.pendingRequestCode = -1;
                        Audio536113.this.pendingItemIndex = -1;
                        return;
                }
            }
        };

        // Dismissing the dialog without a button clears the pending request just like Cancel.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio536113.this.pendingRequestCode = -1;
                Audio536113.this.pendingItemIndex = -1;
            }
        };

        this.showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * Empty or null messages are ignored, and the single toast is reused so rapid messages replace
     * each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected in it. Callers have already stored the new playlist in this.playlist,
     * so matches compares the service's playlist with that same new list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The service's playlist does not match the new one, so the selection is carried
                // over only when both are the same playlist by isSameAs.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // An unrelated playlist in the service is left alone, and nothing is
                        // handed over.
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Example: index 3 holds item X but the service is playing Y, so Y is
                    // searched in the new list instead.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        // The current item is searched first as an item and then by url; with no
                        // current item the index becomes -1.
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list rejects, such as -1, leaves the new list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's playback state whenever the service had a
                // playlist.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no playlist, or had one that matches or is the same by
            // isSameAs.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A colour of -1 means none was supplied: the toolbar theme's primary colour is used, and
     * controlColor keeps its previous value when the theme attribute is missing. The secondary
     * colour is derived from the same theme and otherwise equals controlColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // Every view lookup below is null-checked, so layouts without some of the controls are
        // tolerated.
        this.secondaryControlColor = this.controlColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes),
                    this.controlColor);
        }
        // Transport buttons, title and time texts get the control colour; shuffle and repeat get
        // the secondary colour, and updateModeIndicators later gives an active mode the control
        // colour again.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks everything before delegating to SetRingtoneService: external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and a phone ringtone
     * needs telephony. Each failure shows a long toast. On success the item, the playlist folder
     * and the RingtoneManager type go to the service, whose result comes back as a RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot become a sound file, so all three types are refused for
                    // it.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds can
                    // still be set on devices without it.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("quavonix.folk.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("quavonix.folk.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("quavonix.folk.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The total time view is looked up on first use and then cached.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects index in the playlist and, when the adapter has an item there and the service is
     * bound, hands the playlist over and starts the service with a play action for that index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // The selection moves even when playback cannot start, so the list shows the chosen
            // track.
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so it is present whenever a click or menu can reach
        // this method.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setSkipResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("quavonix.folk.radio.ws.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forgetting the cached title view makes updatePlaybackUi replace the title with the
            // service's track title.
            this.trackTitleView = null;
            // With no binding yet, the play intent doubles as the bind intent and
            // onServiceConnected redraws the UI; otherwise the redraw happens right away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event", since "Audio".toLowerCase() is "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Alarm is tested first, and the switch covers the other two.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState keeps it and
     * updatePlaybackUi can compare it with no_track.
     */
    private void setTrackTitle(String title) {
        // The title view is looked up lazily and re-found after onStop or playTrackAt clears it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. A
     * skeleton playlist carrying the current modes and this class's name as id goes to the
     * manager, and the intent carries the arrays' resource ids plus the file to save afterwards.
     * The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.folk.radio.ws.Audio536113.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio536113_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio536113/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        // The static setter runs before startService, so the playlist is in place when the service
        // handles the intent.
        Audio536113_PlaylistManager.setPlaylist(expander.build());
        // Four parallel arrays describe the tracks; they are the same ones onCreate reads when it
        // builds the playlist directly.
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio536113_track_files);
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio536113_track_titles);
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio536113_track_descriptions);
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio536113_track_types);
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", "Audio536113_playlist.json");
        // The service is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner is stopped by the EXPANDED broadcast or by an ERROR carrying
        // ERROR_EXPANDING.
        this.startRefreshSpinner();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on the first call and only swapping
     * its data later, then scrolls to the saved position. With a playlist and a bound service it
     * then handles a pending auto-play or refresh request; without them the requests stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter receives this activity for its click and context-menu callbacks and uses the
        // screen's own row layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio536113));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolling is restored on every refresh, so a reload keeps the user's place.
        this.restoreListPosition();
        // Both auto-play and refresh requests are handled only here or in onServiceConnected,
        // wherever both objects first exist.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist". Playback of this playlist is not interrupted, yet the request is
                // still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without either request there is nothing more to do, and needsRefresh is left as
                // it is.
                if (!this.needsRefresh) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.needsRefresh = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quavonix.folk.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. readRepeatMode returns OFF as its default whenever the preferences
     * exist, so the playlist and service fallbacks are used only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        // With no stored value the default is OFF, so a fresh install starts with repeat off and
        // shuffle sequential.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = this.getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * listIndex defaults to 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current track, in the
     * activity's own preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, meaning no row is fully visible, is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state name and current index are written only when a playlist
                    // exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up on first use; the time text is reset even when no bar is found.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The central test used to ignore service state that belongs to another screen's playlist; it
     * is false when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API level 23 writing system settings needs no separate approval, so this is true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The blink controller field is always set, and the null check leaves it harmless if that
     * changes.
     */
    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Compares with the MEDIA_MOUNTED value; read-only or removed storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. When the menu is not built yet
     * the request is remembered in progressWhenReady, and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Also drops any remembered request, so a later menu build does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Re-syncs seek bar, times, title and buttons with the service. When the service is on this
     * playlist, the bar is enabled and set from the service; otherwise the idle look is restored
     * and the list redrawn.
     */
    private void updatePlaybackUi() {
        // The seek bar is re-found on every call, since onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track only the bar position is reset, though the seek listener
                // and buttons are still updated.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is shown or it reads no_track, so a
                    // now-playing text from a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The once-a-second updater is restarted only while the player is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is attached again on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags reach the service, and only while it is playing this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && Audio536113.this.audioService != null) {
                            if (Audio536113.this.isPlayingThisPlaylist()) {
                                Audio536113.this.audioService.seekTo(progress);
                            }
                            Audio536113.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle look: disabled bar, zeros, play button, no_track title and no blinking.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopBlinking();
            // The list is redrawn so row highlights from a previous playback disappear.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves this.playlist to the screen's playlist file through the manager service; its
     * PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.folk.radio.ws.Audio536113.PlaylistManager.action.SAVE", null, this,
                Audio536113_PlaylistManager.class);
        intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", "Audio536113_playlist.json");
        // The static setter runs before startService so the service saves the current instance.
        Audio536113_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stopping also forces the time view visible, so it never stays hidden mid-blink. Nothing
     * happens before the view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row and makes the analytics lookups; negative positions such as
     * RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id encodes the action and its item id
     * carries the playlist position, so onContextItemSelected recovers both from the chosen
     * MenuItem. Groups 1 to 3 match the ringtone request codes and 4 is share; with a null item
     * only the default header is set, but those entries are still added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
            AudioItem item = this.playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog, offered only for a real item.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone ringtone entry also needs telephony, matching the check in setRingtone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
            // The download and playback entries are skipped for a null item.
            this.addDownloadAndPlaybackItems(menu, item, itemPosition);
        }
    }

    /**
     * Groups 11 to 19, handled in onContextItemSelected: downloads for remote files, playback,
     * and the downloaded file's own items once the cache holds it.
     */
    private void addDownloadAndPlaybackItems(ContextMenu menu, AudioItem item, int itemPosition) {
        if (item == null) {
            return;
        }
        // Download, download-and-play and cancel are offered only for downloadable items that are
        // not live streams.
        if (item.isDownloadable() && !item.source.isLive()) {
            menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
            menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, itemPosition, 0, R.string.audio_context_menu_play);
        // The cache check needs the bound cache service; while it is unbound, the play-download,
        // delete and (unless playing) restart entries are missing.
        boolean cached = this.audioCacheService != null && this.audioCacheService.hasCachedFile(item.url);
        if (cached) {
            menu.add(15, itemPosition, 0, R.string.audio_context_menu_play_download);
        }
        // Pause and stop are offered only while the service is on this screen's playlist, matching
        // the checks in onContextItemSelected.
        if (this.isPlayingThisPlaylist()) {
            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered when there is a saved position to reset or a track to seek back in.
        if (cached || this.isPlayingThisPlaylist()) {
            menu.add(18, itemPosition, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Display title reported to analytics; it is also the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio536113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses; other codes go straight to
        // the base class.
        if (requestCode == 50) {
            // The permission is checked again directly; resultCode is not used.
            if (this.canWriteSettings()) {
                // The flow goes on to the storage stage only when a request is still pending; a
                // cleared request stops here.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.applyRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and plays its current track, so it
            // takes over the service even when another playlist was playing. It does nothing
            // before the service is bound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("quavonix.folk.radio.ws.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are forwarded to whatever the service is playing.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service while it is on this playlist; otherwise only the
                // local selection moves and the list is redrawn.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Moving the local selection changes what play will start next.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast reports the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a stored
                // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the row context menu. The item id is the playlist position set when the menu was
     * built and the group id the action; handled groups return true and unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no position, so the base class handles it.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int groupId = item.getGroupId();
            // Group 6 is tested first and handled after the switch, where it parks the item and
            // opens the progress dialog.
            if (groupId != 6) {
                AudioItem audioItem;
                switch (groupId) {
                    // The ringtone groups start at the settings stage when settings cannot be
                    // written yet, otherwise at the storage stage.
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.applyRingtoneWithPermission(1, menuItemIndex);
                                break;
                            }
                            this.requestWriteSettingsPermission(1, menuItemIndex);
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.applyRingtoneWithPermission(2, menuItemIndex);
                                break;
                            }
                            this.requestWriteSettingsPermission(2, menuItemIndex);
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.applyRingtoneWithPermission(3, menuItemIndex);
                                break;
                            }
                            this.requestWriteSettingsPermission(3, menuItemIndex);
                        }
                        break;
                    case 4:
                        if (this.contextShareEnabled) {
                            // Share builds a plain text SEND intent for the chosen track; a
                            // missing playlist or item shows a toast and starts nothing.
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(menuItemIndex);
                                if (audioItem != null) {
                                    String text = this.buildNowPlayingText(audioItem);
                                    // Empty track text falls back to listening_to with the station
                                    // name.
                                    String title = text.length() == 0
                                            ? this.getString(R.string.listening_to,
                                            StationInfo.getStationName(this, this.stationId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download and play: a pending PLAY intent for this track is handed to the
                    // cache service, which fires it when the download finishes. It carries the
                    // playlist id, the manager action prefix, the title and a second pending
                    // intent that reloads the playlist file.
                    case 11:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                // Each PendingIntent gets a fresh request code from RequestCodes,
                                // so one does not match and replace another.
                                int requestCode = RequestCodes.nextCode();
                                Playlist currentPlaylist = this.playlist;
                                String audioItemTitle = audioItem.title;
                                Intent playIntent = new Intent("quavonix.folk.radio.ws.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("quavonix.folk.radio.ws.extra.TRACK_INDEX", menuItemIndex);
                                playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                // The prefix and the load intent let the play intent refer back to
                                // this screen's playlist manager and its file.
                                playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio536113_PlaylistManager.getActionPrefix());
                                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                    playIntent.putExtra("quavonix.folk.radio.ws.extra.TITLE", audioItemTitle);
                                }
                                Intent playlistLoadIntent = Audio536113_PlaylistManager.createLoadIntent(this,
                                        "Audio536113_playlist.json");
                                playIntent.putExtra("quavonix.folk.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.nextCode(), playlistLoadIntent, 0));
                                // Flags 0 means no special PendingIntent flags; a null result
                                // shows the unable-to-start toast.
                                PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pending != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise the same request goes as a DOWNLOAD intent with
                                    // AUTOPLAY true and the pending play intent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.url, false, true, pending);
                                    } else {
                                        Intent intent = new Intent("quavonix.folk.radio.ws.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", true);
                                        intent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY_INTENT", pending);
                                        this.startService(intent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download is handled the same way as download-and-play, with AUTOPLAY
                    // false and no play intent.
                    case 12:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                // The application context is used for the intent while the service
                                // is unbound.
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("quavonix.folk.radio.ws.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("quavonix.folk.radio.ws.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.downloadDefault(audioItem.url);
                                }
                            }
                        }
                        break;
                    // Cancel works only while the cache service is bound; there is no intent
                    // fallback.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Play and play-download both call playTrackAt with the same index.
                    case 14:
                    case 15:
                        this.playTrackAt(menuItemIndex);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // index can play; both reset startIndex and skip-resume first.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.canPlayIndex(menuItemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setSkipResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.canPlayIndex(menuItemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setSkipResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    // Restart: while this playlist is playing, the player seeks to 0 and the
                    // stored position is reset in the cache; otherwise only the cache position is
                    // reset, and only when the cache service is bound.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                    && this.playlist.canPlayIndex(menuItemIndex)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setSkipResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setPlaybackPosition(this.playlist.getItemUrl(menuItemIndex), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getItemUrl(menuItemIndex), 0);
                                changed = true;
                            }
                            // The list is redrawn only when something was reset.
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Delete goes to the bound cache service directly, or as a DELETE intent while
                    // it is unbound.
                    case 19:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                if (this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("quavonix.folk.radio.ws.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("quavonix.folk.radio.ws.extra.FROM_URI", audioItem.url);
                                    this.startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteCache(audioItem.url);
                                }
                            }
                        }
                        break;
                    // Any other group, including 6 handled below, is left to the base class here.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Track info: the item is parked in pendingTrackItem and dialog 3 is shown; its
                // onPrepareDialog starts the lookup.
                AudioItem audioItem = this.playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            // Any handled group, and a group 6 item that turned out to be missing, counts as
            // handled.
            return true;
        }
        // Reached only for item id -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls, list and playlist. The control bar is inflated from a ViewStub and every
     * control gets this activity as click listener. Saved state restores the track info data, the
     * title and the refresh flags. The playlist then comes from the manager's broadcast, from a
     * load the method starts, or from the resource arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio536113_activity_title);
        // The stub is replaced by the music_controls layout; a missing stub leaves the controls to
        // the main layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here and later reused by updatePlayPauseButtons.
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

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required; later code uses recyclerView without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // stationId starts at -1, so this runs on every creation.
        if (this.stationId == -1) {
            this.stationId = StationInfo.getDefaultStationId(this);
        }

        // True when the info dialog was showing or an info lookup was pending when the state was
        // saved.
        boolean restoringTrackInfo;
        // The keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The bad url survives recreation, so the same stream is not fetched again.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown at once, before the service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The refresh flags come back with the state, so the spinner and refresh item survive
            // rotation.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The intent may carry a track to start once the playlist and service are both ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // needsRefresh starts false on every creation.
        this.needsRefresh = false;
        // When the manager is not already busy, the playlist is obtained here; otherwise its
        // broadcast delivers it.
        if (!Audio536113_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio536113_track_types,
                    R.array.Audio536113_track_files);
            // Expandable playlists are loaded from the saved file and show a refresh item.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally the saved file may be up to 86400000 ms (24 hours) old; while track
                // info is being restored the max age is 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio536113/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio536113_track_files,
                        R.array.Audio536113_track_titles,
                        R.array.Audio536113_track_descriptions,
                        R.array.Audio536113_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // The playlist id is this class's name, the same id expandPlaylist uses.
                resourceExpander.playlistId = this.getClass().getName();
                // The modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choices.
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // A fresh start while the manager is busy recomputes the flags; a recreated activity
            // already restored them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio536113_track_types, R.array.Audio536113_track_files);
            }
            // A running expansion shows the spinner now, or when the menu is built.
            if (Audio536113_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is read from the window service.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 gives the theme colour until onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, built once around an inflated layout that onPrepareDialog
     * fills on every showing. Dialog 3 is the indeterminate progress dialog shown during a lookup;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its views.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog clears the flag so it is not restored after
                        // recreation.
                        Audio536113.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio536113.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Cancelling the progress dialog while a task runs cancels the task with interruption,
            // clears the pending item and removes the dialog so a fresh one is created next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio536113.this.trackInfoTask != null) {
                            Audio536113.this.trackInfoTask.cancel(true);
                            Audio536113.this.trackInfoTask = null;
                            Audio536113.this.pendingTrackItem = null;
                            Audio536113.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuEnabled gates the toolbar share action.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is started now that the refresh item can be
        // found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            // Without a refresh action the item is removed and the field reset, so the spinner
            // methods do nothing.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A delayed ad load fills the content ad area again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info lookup with interruption and drops the pending item and the service
     * reference before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * found marks the item as handled; the base class runs only when it is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found;
        switch (item.getItemId()) {
            // This screen always reports no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
            // Refresh saves the scroll position first, so refreshList can restore it after the
            // expanded playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                found = true;
                break;
            // Repeat choices need a playlist; without one they go to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    found = true;
                    break;
                }
                found = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    found = true;
                    break;
                }
                found = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    found = true;
                    break;
                }
                found = false;
                break;
            // Share prefers the service's current track: listening_to around its title, unless
            // that reads no_track, plus the url for a playable item. Without a service track it
            // uses this playlist's selected item.
            case R.id.share:
                String text = "";
                // The service's track is used even when it belongs to another screen's playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isPlayable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Falls back to the playlist's selected item, described by
                    // buildNowPlayingText.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // With no text at all, listening_to is filled with the station name.
                String title = text.length() == 0
                        ? this.getString(R.string.listening_to, StationInfo.getStationName(this, this.stationId))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(shareIntent);
                found = true;
                break;
            // Shuffle choices are applied but report false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                found = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                found = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                found = true;
                break;
            default:
                found = false;
                break;
        }

        return found || super.onOptionsItemSelected(item);
    }

    /**
     * Every pause stores the list position and the playlist state.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2 each field of the track info goes
     * into its text view, and an empty field hides its heading, divider line and text together;
     * for dialog 3 the lookup starts.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description follow the same show-or-hide
                // pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section is non-empty only after fillShoutcastTrackInfo received real
                // metadata.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description is the last section, and it also restores the saved scroll
                // position.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio536113.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == 3) {
            // Each showing of dialog 3 starts a lookup for pendingTrackItem; without one the
            // dialog is removed again.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams use ShoutcastInfoTask unless isNotLastBadUrl rejects the url, in
                // which case empty metadata is shown at once.
                if (trackItem.source.isLive()) {
                    if (this.isNotLastBadUrl(trackItem.url)) {
                        this.pendingTrackItem = trackItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackLoadListener(this, trackItem));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    // The title and description alone are shown.
                    this.showShoutcastInfo(trackItem, ShoutcastMetadata.empty());
                    return;
                }
                // Non-live tracks get a callback that fills artist, album and year; the task then
                // reads from an asset or from the url.
                this.pendingTrackItem = trackItem;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year) {
                        // The callback may arrive off the UI thread, so the fields are cleared at
                        // once and the dialog work is posted to the handler.
                        Audio536113.this.trackInfoTask = null;
                        Audio536113.this.pendingTrackItem = null;
                        if (Audio536113.this.handler != null) {
                            Audio536113.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio536113.this.removeDialog(3);
                                    // A missing or empty title from the file falls back to the
                                    // item's own title; the stream section is cleared.
                                    Audio536113.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : trackItem.title;
                                    Audio536113.this.trackInfoAlbum = album;
                                    Audio536113.this.trackInfoArtist = artist;
                                    Audio536113.this.trackInfoYear = year;
                                    Audio536113.this.trackInfoShoutcast = "";
                                    Audio536113.this.trackInfoDescription = trackItem.description;
                                    Audio536113.this.trackInfoScrollY = 0;
                                    Audio536113.this.showingTrackInfo = true;
                                    Audio536113.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTrackInfoError() {
                        // On error the progress dialog is handled by TrackInfoErrorRunnable on the
                        // UI thread.
                        Audio536113.this.trackInfoTask = null;
                        Audio536113.this.pendingTrackItem = null;
                        if (Audio536113.this.handler != null) {
                            Audio536113.this.handler.post(new TrackInfoErrorRunnable(Audio536113.this));
                        }
                    }
                };
                // Asset tracks are opened from the app's assets and passed to AssetTrackInfoTask
                // as a file descriptor.
                if (trackItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = trackItem.url;
                        String folder = this.playlist.folder;
                        // The folder is prepended when set. Example: folder "music" and url
                        // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio536113.this.removeDialog(3);
                                    Audio536113.this.fillShoutcastTrackInfo(trackItem, ShoutcastMetadata.empty());
                                    Audio536113.this.trackInfoScrollY = 0;
                                    Audio536113.this.showingTrackInfo = true;
                                    Audio536113.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks are read from their url by StreamTrackInfoTask.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.url});
                return;
            }
            // Nothing is pending, so the progress dialog is removed on the next UI pass.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio536113.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes every time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat defaults to the off entry, so an unknown mode shows off.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final stage of the ringtone flow. Request codes 1, 2 and 3 map to types 1, 2 and 4, as in
     * applyRingtoneWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The platform callback carries only the request code, so the item comes from
        // pendingItemIndex.
        switch (requestCode) {
            case 1:
                // An empty grantResults means the prompt was interrupted and counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial sets nothing and shows no message.
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than the three ringtone codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Returning from the stopped state. For expandable playlists an EXPANDED status re-runs the
     * expansion and a SAVED status reloads the file with a 24 hour max age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists were built in onCreate and need nothing here.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio536113_PlaylistManager.readStatus(this);
            // readStatus reports the manager's last recorded status for this screen.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so the info dialog, title and refresh flags survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup is saved, so onCreate knows to restore track info.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog and saved only while it is showing;
        // otherwise the key is absent and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The dialog fields are saved even when no dialog is showing.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and redraws the UI;
     * the connection callbacks redraw again once the services are connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The playback source is refreshed on every start.
        this.playbackSource = PodcastPreferences.getPlaybackSource(this);
        // Skipped when a binding already exists or was requested, such as by playTrackAt.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("quavonix.folk.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns true when the binding request is accepted, so cacheBound becomes
            // true before onServiceConnected and onStop unbinds even if the connection never
            // arrived.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.folk.radio.ws.broadcast.ERROR");
            // Every filter adds the DEFAULT category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.folk.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle look.
        this.updatePlaybackUi();
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers, forgets cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved here unless the manager is already saving.
        if (this.playlistExpandable && !Audio536113_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Cancelling lets the sync loop stop between tracks, and onPostExecute then redraws
        // nothing.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A requested but not yet connected binding is also unbound, since bindService was already
        // called for it.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache connection's disconnect callback is not called on unbind, so the flag is reset
        // here.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are looked up again when next needed.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also drops a remembered spinner request.
        this.stopRefreshSpinner();
    }

    /**
     * Called with the toolbar colours. A swatch of -1 means none, leaving the control bar
     * background alone; the cached colour goes to applyThemeColors, where -1 means the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int cachedColor) {
        // The control bar is found by the stub's id.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The theme colours are reapplied on every call.
        this.applyThemeColors(cachedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"quavonix.folk.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.folk.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's result broadcasts. LOADED and EXPANDED adopt the manager's
     * playlist, stamped with the current modes, sync it into the service and redraw; NOT_LOADED
     * falls back to expansion; SAVED needs nothing; ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides whether the service gets the new playlist after the sync below.
            boolean updateService = true;
            if ("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the swap, against the old this.playlist: an unbound
                // service, or one on another screen's playlist, is not updated; a service without
                // a playlist is.
                if (Audio536113.this.audioService == null
                        || Audio536113.this.audioService.getPlaylist() != null
                        && !Audio536113.this.audioService.getPlaylist().isSameAs(Audio536113.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap, so the stored preferences, or the old playlist's
                // modes, carry over to the new one.
                Playlist.RepeatMode repeatMode = Audio536113.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio536113.this.getShuffleMode();
                // The loaded playlist is fetched through the manager's static getter; a null
                // result leaves everything unchanged.
                Playlist loadedPlaylist = Audio536113_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio536113.this.playlist = loadedPlaylist;
                    Audio536113.this.playlist.repeatMode = repeatMode;
                    Audio536113.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list.
                    Audio536113.this.syncServicePlaylist(Audio536113.this.playlist);
                    Audio536113.this.refreshList();
                    Audio536113.this.updateModeIndicators();
                    // A loaded playlist is saved again after the sync, so the file records the
                    // current modes and selection.
                    Audio536113.this.savePlaylist();
                    // audioService is non-null here, because updateService stays true only when it
                    // was bound.
                    if (updateService) {
                        Audio536113.this.audioService.setPlaylist(Audio536113.this.playlist);
                        Audio536113.this.audioService.startIndex = 0;
                    }
                    // A service already paused on this playlist resumes the blinking time display.
                    Audio536113.this.updatePlaybackUi();
                    if (Audio536113.this.audioService != null && Audio536113.this.isPlayingThisPlaylist()
                            && Audio536113.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio536113.this.startBlinking();
                    }
                }
                return;
            }
            // Nothing to load: the playlist is rebuilt by expansion.
            if ("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio536113.this.expandPlaylist();
                return;
            }
            // Same adoption as for LOADED but without saving, since the expansion intent asked the
            // service to save.
            if ("quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio536113.this.audioService == null
                        || Audio536113.this.audioService.getPlaylist() != null
                        && !Audio536113.this.audioService.getPlaylist().isSameAs(Audio536113.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio536113.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio536113.this.getShuffleMode();
                Playlist expandedPlaylist = Audio536113_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio536113.this.playlist = expandedPlaylist;
                    Audio536113.this.playlist.repeatMode = repeatMode;
                    Audio536113.this.playlist.shuffleMode = shuffleMode;
                    Audio536113.this.syncServicePlaylist(Audio536113.this.playlist);
                    Audio536113.this.refreshList();
                    Audio536113.this.updateModeIndicators();
                    if (updateService) {
                        Audio536113.this.audioService.setPlaylist(Audio536113.this.playlist);
                        Audio536113.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                Audio536113.this.stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED is ignored; only ERROR is examined.
            if (!"quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quavonix.folk.radio.ws.Audio536113.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("quavonix.folk.radio.ws.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio536113.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects player broadcasts in the UI, but only while the service is on this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for another screen's playlist are ignored completely.
            if (!Audio536113.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("quavonix.folk.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("quavonix.folk.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.folk.radio.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra is required: Enum.valueOf throws NullPointerException on a null
                // name and IllegalArgumentException on an unknown one.
                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                    // Preparing already shows pause and resets the position, so the controls
                    // respond before playback starts.
                    case Preparing:
                        if (Audio536113.this.audioService != null) {
                            Audio536113.this.setTrackTitle(Audio536113.this.audioService.getTrackTitle());
                        }
                        Audio536113.this.updatePlayPauseButtons(true);
                        Audio536113.this.stopBlinking();
                        if (Audio536113.this.seekBar != null) {
                            Audio536113.this.seekBar.setProgress(0);
                        }
                        Audio536113.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and blanks the title, unless the title already reads
                    // no_track.
                    case Stopped:
                        Audio536113.this.resetSeekBar();
                        Audio536113.this.updatePlayPauseButtons(false);
                        Audio536113.this.stopBlinking();
                        // The no_track text is kept as it is, since updatePlaybackUi checks for
                        // it.
                        if (Audio536113.this.statusText != null
                                && !Audio536113.this.statusText.equals(Audio536113.this.getString(R.string.no_track))) {
                            Audio536113.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second updater.
                    case Playing:
                        Audio536113.this.updatePlaybackUi();
                        Audio536113.this.updatePlayPauseButtons(true);
                        Audio536113.this.stopBlinking();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        Audio536113.this.updatePlayPauseButtons(false);
                        Audio536113.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so highlights follow the player.
                RecyclerView.Adapter adapter = Audio536113.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Jumps the bar and time text to the reported position, which defaults to 0 when
            // missing.
            if ("quavonix.folk.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio536113.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("quavonix.folk.radio.ws.extra.SEEK_POSITION", 0);
                    Audio536113.this.seekBar.setProgress(seekPosition);
                    Audio536113.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            // Empty or missing text shows no_track.
            if ("quavonix.folk.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("quavonix.folk.radio.ws.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Non-empty text is replaced by blank while the player is stopped and a title
                    // other than no_track is showing.
                    if (Audio536113.this.audioService != null
                            && Audio536113.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio536113.this.statusText != null
                            && !Audio536113.this.statusText.equals(Audio536113.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio536113.this.getString(R.string.no_track);
                }
                Audio536113.this.setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs nothing; ERROR shows its message, when present, in the title.
            if (!"quavonix.folk.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.folk.radio.ws.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quavonix.folk.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio536113.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles every track's cache record with the file system and, when
     * the player is bound, with its current state. It runs once per cache connection and returns
     * whether any record changed, which onPostExecute turns into a list redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio536113 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service nothing is examined and false is returned.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Cache and download permissions are read once, before the loop.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // Playing-state records are updated only when the service is on this playlist.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another playlist the tracks are compared with AudioItem.none() instead
                    // of the service's item.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so onStop ends the loop between
                    // tracks.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            boolean isCurrent = trackItem.isSameTrack(currentItem);
                            // Only tracks with a cache record are reconciled; the playing status
                            // of the current track is still set below.
                            if (this.activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A saved record whose file is missing, or whose cache is
                                // disabled, is marked not completed.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.cachedPath))) {
                                        this.activity.audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.cachedPath)) {
                                        this.activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the record fetched above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are restarted when downloading is allowed, for
                                // downloadable non-live tracks only.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                        this.activity.audioCacheService.downloadDefault(trackItem.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING record left on a track that is not
                                    // the current one is reset to STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the player plays
                            // and PAUSED while paused; any other player state leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                // This record is written even when the track had no cache record
                                // before.
                                this.activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file existence is reconciled; queued downloads and
                    // playing statuses are left alone.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.url;
                            if (this.activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A saved record with its file present is left unchanged and does
                                // not count as a change.
                                if (cacheItem.saved) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.cachedPath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCompleted(url, false);
                                } else {
                                    // Records neither saved nor DOWNLOADED are skipped.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.cachedPath)) {
                                        this.activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after one of the writes above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed to the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
