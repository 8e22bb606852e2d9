/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress in the
 * status field and also writes it to a private SharedPreferences entry, which the static getStatus
 * helpers read from other components. Results go out as local broadcasts whose actions begin with
 * ACTION_PREFIX. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND
 * and SAVE take as input. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * sets flags that the worker checks after each long step.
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

public class Audio536114_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "quavonix.folk.radio.ws.Audio536114" + ".PlaylistManager.";

	/**
	 * Static, so it is shared by every instance and thread; it is set when a loaded or expanded
	 * broadcast is sent, and read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist = null;
  
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, so these fields
	 * are volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel the work
	 * in progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
  
	public Audio536114_PlaylistManager() {
		super("Audio536114_PlaylistManager");
	}
  
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
  
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = caller.getSharedPreferences(
				"quavonix.folk.radio.ws.Audio536114.PlaylistManager", Context.MODE_PRIVATE);
		if ((pref != null) && (pref.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(pref
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
  
		return status;
	}
  
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
  
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
  
	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.EXPANDING;
	}
  
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
  
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
  
	/**
	 * A maximum age of 0 turns off the staleness test in loadPlaylist, so any readable file is
	 * accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent("quavonix.folk.radio.ws.Audio536114"
				+ ".PlaylistManager.action.LOAD", null, context, 
				Audio536114_PlaylistManager.class);
		result.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", 
				filename);
		result.putExtra(
				"quavonix.folk.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		return result;
	}
  
	/**
	 * Keeps the in-memory copy used by the broadcasts and the stored copy used by getStatus in
	 * step; commit writes synchronously, so a reader sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}
  
	private void saveStatus(String attr, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(
				"quavonix.folk.radio.ws.Audio536114.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(attr, status.name());
				editor.commit();
			}
		}
	}
  
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
  
	/**
	 * A load in progress is cancelled unless the service is saving, so a running save is not
	 * interrupted; a running or pending expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader
				.isLoading()) || (this.loader.isSaving()))) {
			this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
  
	/**
	 * Called on the worker thread for one queued intent at a time; each branch sets a status first
	 * and finishes with a broadcast or a save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		String filename;
		if ("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.LOAD"
				.equals(action)) {
			// LOADING is set before the filename is checked, so observers see that work has
			// started; a null or empty name then becomes ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			filename = intent
					.getStringExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME");
			// The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
			long maxAge = intent.getLongExtra(
					"quavonix.folk.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
  
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
  
			Playlist p = loadPlaylist(filename, maxAge);
      
			// Checked after the load because a CANCEL can arrive while it runs; any of the three
			// flags discards p and reports CANCELLED_LOADING.
			if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) 
					&& (this.expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
      
			// A null p means the loader failed, the file was stale or missing, or an IO error
			// occurred; the not-loaded broadcast carries whatever status loadPlaylist left.
			if (p != null) {
				broadcastPlaylistLoaded(filename, p);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if ("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist last loaded or expanded; if there is none, it reports
			// ERROR_EXPANDING without a playlist id.
			Playlist p = currentPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = p.id;
      
			// Missing ids default to 0; each id must name a string-array resource, because
			// getStringArray throws Resources.NotFoundException for an id it cannot find.
			int filesResId = intent
					.getIntExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILES_RES_ID", 
						0);
			int titlesResId = intent.getIntExtra(
					"quavonix.folk.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent
					.getIntExtra("quavonix.folk.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
			int trackTypesResId = intent
					.getIntExtra("quavonix.folk.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
			filename = intent
					.getStringExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME");
      
			Playlist expanded;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				expanded = expandPlaylist(p, filesResId, titlesResId,
						descriptionsResId, trackTypesResId);
			}
      
			// A cancelled expander wins over a non-null result, so a playlist built after
			// cancellation is not broadcast.
			if ((this.expander != null) && (this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);
				broadcastPlaylistExpanded(playlistId, expanded);
				// The result is saved only when SAVE_AFTER_EXPANDING is true and the filename is
				// not empty; a null filename passes this test and savePlaylist then reports
				// ERROR_SAVING.
				if (("".equals(filename))
						|| (!intent
								.getBooleanExtra(
										"quavonix.folk.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
										false)))
					return;
				savePlaylist(expanded, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			if ("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist checks both currentPlaylist and the filename, so a missing value of
				// either gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				filename = intent
						.getStringExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
				return;
			}
      
			if ("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.CANCEL"
					.equals(action));
		}
	}
  
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh; a stale file, a cancelled or failed loader, or an IO error yields null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		Playlist result = null;
		try {
			// The time is taken before loading, so the time spent reading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
				return result;
			}
      
			long age = now - this.loader.timestamp;
			// With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which exceeds
			// maxAge, so the status is STALE. A timestamp in the future gives a negative age,
			// which is also STALE.
			if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = this.loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
  
	/**
	 * Builds a new playlist from four parallel string arrays and the source's id, name and
	 * metadata; p is only read here.
	 */
	private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId,
	  int descriptionsResId, int trackTypesResId) {
	  Playlist result = null;
		if (p == null) {
			return result;
		}
  
		Resources resources = getResources();
		if (resources == null) {
			return result;
		}
  
		this.expander = new Playlist.PlaylistExpander(p.id, p.name);
		if (this.expander == null) {
			return result;
		}

		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources
		    .getStringArray(descriptionsResId);
		String[] trackTypes = resources
		    .getStringArray(trackTypesResId);
  
		// Copied so the expanded playlist keeps the source's description, source, genre and
		// language.
		this.expander.description = p.description;
		this.expander.source = p.source;
		this.expander.genre = p.genre;
		this.expander.language = p.language;

		Playlist.PlaylistExpander pe = this.expander.expand(files, titles, 
				descriptions, trackTypes);
		result = pe.build();
  
		return result;
	}
  
	/**
	 * The playlist is wrapped in a new loader, stored in the field so a CANCEL can reach it; SAVED
	 * and its broadcast follow only when save returns without an IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(p);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
  
	/**
	 * Publishes p as currentPlaylist before sending, so a receiver calling getCurrentPlaylist sees
	 * the new playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() +"broadcast.PLAYLIST_LOADED");
			intent.addCategory("android.intent.category.DEFAULT");
			currentPlaylist = p;
			intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", 
					filename);
			intent.putExtra(
					"quavonix.folk.radio.ws.PlaylistManager.extra.PLAYLIST_ID", p.id);
    
			this.broadcastManager.sendBroadcast(intent);
		}
	}
  
	private void broadcastPlaylistExpanded(String playlistId, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory("android.intent.category.DEFAULT");
			currentPlaylist = p;
			intent.putExtra(
					"quavonix.folk.radio.ws.PlaylistManager.extra.PLAYLIST_ID", p.id);
    
			this.broadcastManager.sendBroadcast(intent);
		}
	}
  
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", 
				filename);
		this.broadcastManager.sendBroadcast(intent);
	}
  
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.STATUS", 
				this.status.name());
		intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", 
				filename);
		this.broadcastManager.sendBroadcast(intent);
	}
  
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.STATUS", 
				this.status.name());
    
		// The filename and playlist id are added only when they are known, so receivers must check
		// whether each extra is present.
		if (filename != null) {
			intent.putExtra("quavonix.folk.radio.ws.PlaylistManager.extra.FILENAME", 
					filename);
		}
    
		if (playlistId != null) {
			intent.putExtra(
					"quavonix.folk.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
    
		this.broadcastManager.sendBroadcast(intent);
	}
  
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while the worker is still busy; every intent, CANCEL included, is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (("quavonix.folk.radio.ws.Audio536114.PlaylistManager.action.CANCEL"
					.equals(action))) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
    
		return super.onStartCommand(intent, flags, startId);
	}
}
