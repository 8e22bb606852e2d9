/*
 * Holds an in-memory list of audio items, a current index and a play order, and steps through them
 * with advance and previous under the shuffle and repeat modes. PlaylistExpander builds a Playlist
 * from string arrays, fetching each .pls or .m3u entry over HTTP on a worker thread and replacing
 * it with the streams it lists. Its build copies the settings and tracks in and draws a shuffled
 * order. PlaylistLoader writes a Playlist to a private JSON file and reads it back into a new
 * Playlist the same way, restoring the current index before the order is drawn. Both helpers
 * expose volatile flags so another thread can poll their progress or cancel them.
 */
package quavonix.folk.radio.ws;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index and the shuffle and repeat modes that
 * decide which item comes next.
 */
public class Playlist {

    /**
     * Read by playOrder: SEQUENTIAL walks the list indexes, while SHUFFLE walks the drawn order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the current item only when a track ends; ALL_TRACKS makes both advance and
     * previous wrap at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user's next/previous; TRACK_ENDED is the player moving on by itself.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Nothing in this class changes it; PlaylistAdapter reads it to label the current row.
     */
    public AudioService.PlayerState playbackState = AudioService.PlayerState.Stopped;
    /**
     * Asset folder that relative asset urls are opened in.
     */
    public String folder;
    /**
     * The owner's id, sent as PLAYLIST_ID.
     */
    public String id;
    public String name;
    public String source;
    public String genre;
    public String description;
    public String imageUrl;
    public String language;

    /**
     * A position in this list is the index that currentIndex, the entries of order and the
     * adapter's row positions all refer to.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Play order as list indexes: always a drawn permutation, which SEQUENTIAL ignores, so a list
     * set to SHUFFLE after it was built or loaded plays in a drawn order.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means there is no current item; setCurrentIndex stores -1 for any index outside the
     * items.
     */
    private int currentIndex = -1;

    public int size() {
        return this.items.size();
    }

    /**
     * The same playlist (same owner), possibly with other contents, e.g. before and after
     * expanding. False for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && AudioItem.equal(this.id, other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * The very same list object (Object equality), which already shares its current index. A
     * reloaded list with the same tracks is another object.
     */
    public boolean matches(Object object) {
        return this == object;
    }

    /**
     * Draws a new play order. The current item goes first, so the rest follow it.
     */
    public void shuffle() {
        // Integer.valueOf makes this remove(Object), which drops the entry whose value is the
        // current index rather than the entry at that position; with no current item (-1) nothing
        // is removed.
        this.order.remove(Integer.valueOf(this.currentIndex));
        Collections.shuffle(this.order);
        // Example: with order [0,1,2,3] and current 2, remove gives [0,1,3], a draw such as
        // [3,0,1], and then [2,3,0,1]. With current -1 the whole list is drawn and nothing is
        // pinned.
        if (this.isValidIndex(this.currentIndex)) {
            this.order.add(0, this.currentIndex);
        }
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a list of 3, clears the current item instead of
        // keeping a stale one.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing for any index out of range, -1 included.
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Matches by identity (==), not equals, so an equal but separate AudioItem gives -1.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        // A null url ends the loop at once and gives -1; otherwise the first item with an equal
        // url wins.
        for (int i = 0; url != null && i < this.items.size(); i++) {
            if (url.equals(this.items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public boolean canPlayIndex(int index) {
        return this.isValidIndex(index) && this.items.get(index).isPlayable();
    }

    public boolean isCurrentIndex(int index) {
        return this.isValidIndex(index) && index == this.currentIndex;
    }

    public String getItemUrl(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Moves to the item before the current one in play order. Before the first it wraps to the
     * last with ALL_TRACKS, and otherwise stays on the first.
     */
    public void previous() {
        List<Integer> playOrder = this.playOrder();
        if (playOrder.isEmpty()) {
            return;
        }
        // indexOf gives -1 when currentIndex is not in the order (such as -1 itself), so position
        // becomes -2 and the branch below picks the last or the first item. Example with three
        // items in sequence and current 0: position is -1, so ALL_TRACKS moves to index 2 and the
        // other modes stay on 0.
        int position = playOrder.indexOf(this.currentIndex) - 1;
        if (position < 0) {
            position = this.repeatMode == RepeatMode.ALL_TRACKS ? playOrder.size() - 1 : 0;
        }
        this.currentIndex = playOrder.get(position);
    }

    /**
     * Moves to the next item in play order. A track that ended stays current with ONE_TRACK.
     * After the last item it wraps to the first with ALL_TRACKS; otherwise nothing moves and false
     * is returned.
     */
    public boolean advance(AdvanceReason reason) {
        List<Integer> playOrder = this.playOrder();
        if (playOrder.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only for TRACK_ENDED and only with a valid current item; a MANUAL
        // advance moves on as usual.
        if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK
                && this.isValidIndex(this.currentIndex)) {
            return true;
        }
        // When currentIndex is missing from the order, indexOf gives -1 and position becomes 0, so
        // play starts at the first item in order. Example with three items in sequence: current 2
        // gives position 3, which returns false under OFF or ONE_TRACK and leaves 2 current, but
        // moves to 0 under ALL_TRACKS.
        int position = playOrder.indexOf(this.currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * SHUFFLE returns the live order list itself. SEQUENTIAL builds a new 0..n-1 list on each
     * call, so the stored order stays untouched for a later switch back to SHUFFLE.
     */
    private List<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            return this.order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    private void add(AudioItem item) {
        // The new item's index equals the old size, so size must be read before items.add. The
        // entry lands at the end of the order and stays unshuffled until shuffle runs.
        this.order.add(this.items.size());
        this.items.add(item);
    }

    /**
     * Playlists live wholly in memory, so there is nothing to load.
     */
    public static void ensureLoaded() {
    }

    /**
     * Whether the list names a playlist file that the manager has to fetch and expand.
     */
    public static boolean hasExpandableTracks(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Pairs the two arrays by index up to the shorter one; a PLAYLIST type with an empty file
        // entry does not count, and the first match returns at once.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist, from resource arrays or from nothing (a template for the manager), and
     * expands playlist files (.pls, .m3u) named in the arrays into the tracks they list.
     */
    public static class PlaylistExpander {
        /**
         * Becomes both the name and the folder of the built Playlist.
         */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String source;
        public String genre;
        public String description;
        public String imageUrl;
        public String language;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because expand sets these flags on a worker thread while other threads poll
         * them; pending is true only until expand starts, and running is true only while it runs.
         */
        private volatile boolean running;
        private volatile boolean pending = true;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The connection readPlaylistFile has open, or null between fetches; it is volatile so
         * cancel on another thread sees it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.path = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            // The files array sets the count, and shorter title, description or type arrays yield
            // empty strings through entry. Entries are added as they are, so PLAYLIST entries are
            // not fetched here, unlike in expand.
            this.addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                this.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(types, i))));
            }
        }

        /**
         * Guards the parallel arrays: an index past the end gives an empty string instead of an
         * exception.
         */
        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /**
         * Runs on a worker thread. Every playlist-file entry is fetched and replaced by the
         * streams it lists. A fetch that fails, or a cancel, makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // pending drops and running rises before any work, so a poller sees the job as started
            // even during the first fetch.
            this.pending = false;
            this.running = true;
            try {
                // cancelled is checked before each entry; tracks added so far stay in the list,
                // but build discards them.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    AudioItem.Source type = AudioItem.Source.fromType(entry(trackTypes, i));
                    if (type != AudioItem.Source.PLAYLIST) {
                        this.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                        continue;
                    }
                    try {
                        this.readPlaylistFile(files[i], entry(titles, i), entry(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.failed = true;
                        return this;
                    }
                }
            } finally {
                // Cleared on every exit, including the early return and any unchecked exception.
                this.running = false;
            }
            return this;
        }

        /**
         * A .pls names its streams in FileN= and TitleN= lines; an .m3u has one url a line and
         * #EXTINF titles.
         */
        private void readPlaylistFile(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds for the connect and for each read, so an unresponsive server ends in an
            // IOException instead of holding the worker indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Published before the first blocking call, so cancel can disconnect it.
            this.connection = connection;
            try {
                // Integer division accepts any 2xx code: 200 / 100 is 2, while 301 or 404 give 3
                // or 4 and throw.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> urls = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                String extinf = null;
                // The per-line cancelled check ends a long file early; whatever was parsed so far
                // is still turned into tracks.
                for (String line = reader.readLine(); line != null && !this.cancelled; line = reader.readLine()) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    // Passing true makes regionMatches ignore case, so file1= and FILE1= match
                    // too. equals > 4 needs at least one character between File and '=', as in
                    // File1=. The url is the trimmed text after '=', and the null name holds its
                    // slot for a later TitleN line.
                    if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
                        urls.add(line.substring(equals + 1).trim());
                        names.add(null);
                    } else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 5) {
                        // The number between Title and '=' is one-based: Title2=Foo gives n = 1
                        // and fills names slot 1. A Title line that comes before its File line
                        // falls outside names and is dropped. A non-number throws
                        // NumberFormatException, which is rethrown as IOException below.
                        int n = Integer.parseInt(line.substring(5, equals).trim()) - 1;
                        if (n >= 0 && n < names.size()) {
                            names.set(n, line.substring(equals + 1).trim());
                        }
                    } else if (line.startsWith("#EXTINF") && line.indexOf(',') > 0) {
                        // Keeps the text after the first comma as the title for the next url line,
                        // which then resets it.
                        extinf = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals < 0) {
                        urls.add(line);
                        names.add(extinf);
                        extinf = null;
                    }
                }
                for (int i = 0; i < urls.size(); i++) {
                    String name = names.get(i);
                    // An empty or missing per-stream title falls back to the entry's own title.
                    // Every stream becomes a LIVE item with the entry's description.
                    this.tracks.add(new AudioItem(urls.get(i), name != null && name.length() > 0 ? name : title,
                            description, AudioItem.Source.LIVE));
                }
            } catch (NumberFormatException e) {
                throw new IOException("Bad playlist file " + url, e);
            } finally {
                // Runs on success and on every throw, and clears the field so a later cancel
                // leaves a finished connection alone.
                connection.disconnect();
                this.connection = null;
            }
        }

        public Playlist build() {
            // A cancelled or failed expand yields no playlist, even if some tracks were gathered.
            if (this.cancelled || this.failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.playlistId;
            playlist.name = this.path;
            playlist.folder = this.path;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.source = this.source;
            playlist.genre = this.genre;
            playlist.description = this.description;
            playlist.imageUrl = this.imageUrl;
            playlist.language = this.language;
            for (AudioItem track : this.tracks) {
                playlist.add(track);
            }
            // currentIndex is still -1 here, so the whole order is drawn with no item pinned
            // first; a SEQUENTIAL list ignores that order until it is switched to SHUFFLE.
            playlist.shuffle();
            return playlist;
        }

        public boolean isRunning() {
            return this.running;
        }

        public boolean isPending() {
            return this.pending;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Called from the main thread while expand runs on the worker: the open connection is
         * dropped so a blocked read ends.
         */
        public void cancel() {
            this.cancelled = true;
            // Reads the field once into a local, so a fetch that finishes and nulls the field
            // between the check and the call cannot cause a NullPointerException.
            HttpURLConnection open = this.connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and loads
     * it back.
     */
    public static class PlaylistLoader {

        public enum CancelReason { CANCELLED }

        /**
         * The save time in milliseconds since the epoch, filled in by load.
         */
        public long timestamp;
        /**
         * Nothing in this class sets it; any non-null value makes isCancelled true and stops load.
         */
        public volatile CancelReason cancelReason;

        /**
         * Set only by the one-argument constructor and read by save.
         */
        private Playlist playlist;
        /**
         * The JSON parsed by load; it stays null until a load gets that far, and toPlaylist then
         * returns null.
         */
        private JSONObject loaded;
        /**
         * Volatile so other threads can poll whether a load or save is under way.
         */
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            this.playlist = toSave;
        }

        /**
         * Throws FileNotFoundException for a missing file. A file that is not a saved playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before the start skips the file entirely and leaves loaded untouched.
            if (this.isCancelled()) {
                return;
            }
            this.loading = true;
            try {
                FileInputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    // Lines are joined with no separator. That is enough for what save writes,
                    // because JSONObject.toString puts the whole object on one line and escapes
                    // newlines inside strings.
                    for (String line = reader.readLine(); line != null && !this.isCancelled(); line = reader.readLine()) {
                        text.append(line);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read skips parsing, so loaded stays as it was (null on a
                // first load) instead of holding partial text.
                if (this.isCancelled()) {
                    return;
                }
                try {
                    this.loaded = new JSONObject(text.toString());
                    this.timestamp = this.loaded.getLong("timestamp");
                } catch (JSONException e) {
                    this.failed = true;
                }
            } finally {
                // loading falls back to false on every exit, including a thrown IOException.
                this.loading = false;
            }
        }

        public Playlist toPlaylist(Context context) {
            if (this.loaded == null) {
                return null;
            }
            JSONObject json = this.loaded;
            Playlist result = new Playlist();
            // optString with a null fallback turns the keys save left out, because their value was
            // null, back into null.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            result.source = json.optString("source", null);
            result.genre = json.optString("genre", null);
            result.description = json.optString("description", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.language = json.optString("language", null);
            // Missing modes default to SEQUENTIAL and OFF; the stored value is the enum name that
            // save wrote.
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                AudioItem track = new AudioItem(item.optString("url", null), item.optString("title", null),
                        item.optString("description", null),
                        AudioItem.Source.fromType(item.optString("source", "")));
                track.artist = item.optString("artist", null);
                track.album = item.optString("album", null);
                track.year = item.optString("year", null);
                result.add(track);
            }
            // setCurrentIndex turns a saved index beyond the loaded items into -1 (for example 4
            // with three items). It runs before shuffle, so the restored item is pinned first in
            // the newly drawn order.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            result.shuffle();
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            this.saving = true;
            try {
                JSONObject json = new JSONObject();
                Playlist p = this.playlist;
                json.put("timestamp", System.currentTimeMillis());
                // A null value makes put drop the key; toPlaylist reads it back as null.
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("source", p.source);
                json.put("genre", p.genre);
                json.put("description", p.description);
                json.put("imageUrl", p.imageUrl);
                json.put("language", p.language);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                // Stored as a list index, not as a position in the drawn order. The order itself
                // is not stored; load draws a new one.
                json.put("currentIndex", p.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem track = p.getItem(i);
                    JSONObject item = new JSONObject();
                    item.put("url", track.url);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("source", track.source.name());
                    item.put("artist", track.artist);
                    item.put("album", track.album);
                    item.put("year", track.year);
                    array.put(item);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name with this one.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, so one catch covers both kinds of
                // failure.
                throw new IOException(e);
            } finally {
                this.saving = false;
            }
        }

        public boolean isCancelled() {
            return this.cancelReason != null;
        }

        public boolean isFailed() {
            return this.failed;
        }

        public boolean isLoading() {
            return this.loading;
        }

        public boolean isSaving() {
            return this.saving;
        }
    }
}
