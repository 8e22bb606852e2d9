/*
 * Holds per-uri download state for cached audio in an access-ordered LinkedHashMap bounded by
 * capacity, and turns uris into stable file names. Every mutator follows one pattern: under the
 * lock it obtains or inserts the live item and collects any saved files pushed out by the capacity
 * bound; after releasing the lock it deletes those files and calls the listeners. Readers get
 * copies through getItem and snapshot, so callers never hold a live item. write and read
 * round-trip the map as JSON, keeping the recency order by writing the eldest entry first and
 * re-inserting entries in that order.
 */
package quavonix.folk.radio.ws;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline audio cache: one CacheItem per URI, kept in least-recently-used order. When an
 * insert takes the map beyond its capacity, the least recently used entry is dropped and its file,
 * if it had one, is deleted and reported to deleteCallback. Every status change is reported to
 * statusListener.
 *
 * Every method is synchronized, so an AsyncTask may read the map while the main thread writes it.
 * The callbacks are called after the lock is released.
 *
 * Cached files live in getDirectory(), named by getFileName(uri).
 */
public class AudioCacheMap
{
    /**
     * Told when the map itself deletes a cached file (an entry evicted beyond capacity).
     */
    public interface DeleteCallback
    {
        void onDelete(String uri, String path, boolean deleted);
    }

    /**
     * A sentinel meaning "no cache". It is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int FORMAT_VERSION = 1;
    private static final int MAX_BASE_NAME = 32;

    /**
     * Each callback is read once into a local before it is called, so another thread that swaps or
     * clears it between the check and the call does no harm.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;
    // access-ordered: iteration starts at the least recently used entry
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        // A capacity of 0 or below becomes 1, so insert can always keep at least the entry it has
        // just stored.
        this.capacity = Math.max(1, capacity);
        this.deleteCallback = deleteCallback;
    }

    // ============================================================
    // queries

    public synchronized boolean contains(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /**
     * A copy of the uri's item, or the shared CacheItem.empty() when the uri is not in the map.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // The copy keeps callers from changing the live entry outside the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    // NONE when the uri is not in the map
    public synchronized CacheItem.CacheStatus getStatus(String uri)
    {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    // whether the uri's file has been fully downloaded
    public synchronized boolean hasFile(String uri)
    {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return item != null && item.saved;
    }

    // resume position in milliseconds; 0 when the uri is not in the map
    public synchronized int getPlaybackPosition(String uri)
    {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item.playbackPosition : 0;
    }

    public synchronized int size()
    {
        return items.size();
    }

    // ============================================================
    // file naming

    /**
     * The cache directory on external storage (the caller creates it).
     */
    public String getDirectory()
    {
        // The method is not synchronized and reads no field of the map, so every instance gives
        // the same directory.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/quavonix.folk.radio.ws/audio_cache").getAbsolutePath();
    }

    /**
     * Full path of the uri's cached file: getDirectory() + "/" + getFileName(uri).
     */
    public synchronized String getPath(String uri)
    {
        return getDirectory() + "/" + getFileName(uri);
    }

    /**
     * The cached file's name: the last path segment of the uri without its extension, reduced to
     * [A-Za-z0-9_-] and at most 32 characters ("audio" when nothing is left), then "_", the SHA-1
     * of the whole uri in hex (so different uris never share a file), then the extension. The
     * extension is the one set with setExtension, else getExtension(uri). E.g.
     * "http://host/music/Folk Song.mp3?x=1" gives "Folk_Song_<40 hex digits>.mp3".
     */
    public synchronized String getFileName(String uri)
    {
        if (uri == null) {
            uri = "";
        }
        // This uses items.get, so asking for a name also marks the uri as recently used; a null
        // uri is named and hashed as "".
        CacheItem item = items.get(uri);
        String extension = (item != null && item.extension != null) ? item.extension : getExtension(uri);
        return baseName(uri) + "_" + sha1(uri) + extension;
    }

    /**
     * The extension of the uri's last path segment (query and fragment ignored), lower-cased with
     * its dot, e.g. ".mp3"; "" when there is none or it is not 1-5 letters or digits.
     */
    public String getExtension(String uri)
    {
        String segment = lastSegment(uri);
        int dot = segment.lastIndexOf('.');
        // A trailing dot, as in "song.", counts as no extension.
        if (dot < 0 || dot == segment.length() - 1) {
            return "";
        }
        String extension = segment.substring(dot + 1);
        // For example, "x.flac" gives ".flac", while "x.backup1" (7 characters after the dot)
        // gives "".
        if (extension.length() > 5) {
            return "";
        }
        for (int i = 0; i < extension.length(); i++) {
            if (!isAsciiLetterOrDigit(extension.charAt(i))) {
                return "";
            }
        }
        return "." + extension.toLowerCase(java.util.Locale.US);
    }

    /**
     * Sets the extension used in the uri's file name (a missing dot is added; null means "").
     * Creates the entry for an unknown uri, and points its cachedPath at the new name.
     */
    public void setExtension(String uri, String extension)
    {
        if (uri == null) {
            return;
        }
        if (extension == null) {
            extension = "";
        }
        else if (extension.length() > 0 && extension.charAt(0) != '.') {
            extension = "." + extension;
        }
        List<Evicted> evicted;
        synchronized (this) {
            evicted = new ArrayList<Evicted>();
            // The extension is stored before cachedPath is recomputed, because getPath reads it
            // back through getFileName.
            CacheItem item = obtain(uri, evicted);
            item.extension = extension;
            item.cachedPath = getPath(uri);
        }
        deleteEvicted(evicted);
    }

    // ============================================================
    // updates; each creates the entry for an unknown uri

    /**
     * Sets the status, creating the entry for an unknown uri. statusListener is told when the
     * status changed or the entry is new.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status)
    {
        // Passing zero progress keeps setStatus and setProgressStatus on one code path, so they
        // share the same rules for creating entries and notifying the listener.
        setProgressStatus(uri, 0, status);
    }

    // adds additionalProgress bytes to the progress and sets the status (as setStatus does)
    public void setProgressStatus(String uri, int additionalProgress, CacheItem.CacheStatus status)
    {
        if (uri == null) {
            return;
        }
        if (status == null) {
            status = CacheItem.CacheStatus.NONE;
        }
        boolean changed;
        List<Evicted> evicted;
        synchronized (this) {
            evicted = new ArrayList<Evicted>();
            // This is checked before obtain, which would otherwise create the entry and hide the
            // fact that it is new.
            boolean isNew = !items.containsKey(uri);
            CacheItem item = obtain(uri, evicted);
            item.progress += additionalProgress;
            // A new entry reports its status even when it equals the item's initial status, so the
            // listener learns of every uri the map starts tracking.
            changed = isNew || item.status != status;
            item.status = status;
        }
        deleteEvicted(evicted);
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.setStatus(uri, status);
        }
    }

    // adds additionalProgress bytes to the progress
    public void setProgress(String uri, int additionalProgress)
    {
        if (uri == null) {
            return;
        }
        List<Evicted> evicted;
        synchronized (this) {
            evicted = new ArrayList<Evicted>();
            // Progress is never clamped: a negative additionalProgress lowers it.
            obtain(uri, evicted).progress += additionalProgress;
        }
        deleteEvicted(evicted);
    }

    /**
     * Sets whether the uri's file is fully downloaded. Completing an entry also points its
     * cachedPath at getPath(uri).
     */
    public void setCompleted(String uri, boolean completed)
    {
        if (uri == null) {
            return;
        }
        List<Evicted> evicted;
        synchronized (this) {
            evicted = new ArrayList<Evicted>();
            CacheItem item = obtain(uri, evicted);
            // Setting false leaves cachedPath as it was, but an entry that is not saved is later
            // evicted without its file being deleted.
            item.saved = completed;
            if (completed) {
                item.cachedPath = getPath(uri);
            }
        }
        deleteEvicted(evicted);
    }

    // stores the resume position in milliseconds (0 = from the start); negative counts as 0
    public void setPlaybackPosition(String uri, int ms)
    {
        if (uri == null) {
            return;
        }
        List<Evicted> evicted;
        synchronized (this) {
            evicted = new ArrayList<Evicted>();
            // For example, -250 is stored as 0.
            obtain(uri, evicted).playbackPosition = Math.max(0, ms);
        }
        deleteEvicted(evicted);
    }

    /**
     * Copies the other map's entries into this one, least recently used first. Where both hold a
     * uri, a completed entry beats one that is not; otherwise the other's entry wins. Nothing is
     * told to statusListener.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this) {
            return;
        }
        // The snapshot holds the other map's lock only while copying and releases it before this
        // map's lock is taken, so two maps merging into each other never hold both locks.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<Evicted> evicted;
        synchronized (this) {
            evicted = new ArrayList<Evicted>();
            for (Map.Entry<String, CacheItem> entry : entries) {
                // This get also moves an existing entry to the most recent end, so even an entry
                // of this map that is kept ends up ordered among the other map's entries.
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // If mine is saved and theirs is not, mine stays; if mine is not saved, theirs
                // replaces it whatever its state; if both are saved, theirs replaces mine.
                if (mine == null || theirs.saved || !mine.saved) {
                    // theirs is a snapshot copy, so this map can own it outside the other map.
                    // Because each put moves the uri to the newest end, an overflow evicts this
                    // map's own oldest entries first.
                    insert(entry.getKey(), theirs, evicted);
                }
            }
        }
        deleteEvicted(evicted);
    }

    // ============================================================
    // storage

    /**
     * Writes the map as UTF-8 JSON: {"version":1,"items":[{"uri","status" (CacheStatus name),
     * "saved","path","extension" (omitted when unset),"progress","position"}, ...]}, least
     * recently used first. The stream is flushed, not closed.
     */
    public void write(OutputStream out) throws IOException
    {
        String text;
        try {
            JSONArray array = new JSONArray();
            // snapshot takes the lock only to copy, so the JSON is built without blocking writers.
            for (Map.Entry<String, CacheItem> entry : snapshot()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                object.put("status", item.status.name());
                object.put("saved", item.saved);
                object.put("path", item.cachedPath);
                // An unset extension is left out rather than written as null, and read turns the
                // missing key back into null; "" is written and read back as "", so it stays set.
                if (item.extension != null) {
                    object.put("extension", item.extension);
                }
                object.put("progress", item.progress);
                object.put("position", item.playbackPosition);
                array.put(object);
            }
            JSONObject root = new JSONObject();
            root.put("version", FORMAT_VERSION);
            root.put("items", array);
            text = root.toString();
        }
        catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        // Bytes reach the stream only after the whole text is built, so a JSON failure writes
        // nothing.
        out.write(text.getBytes(UTF_8));
        out.flush();
    }

    /**
     * Reads a map written by write(), in the same order. Entries with no uri are skipped, and an
     * unknown status name reads as NONE. The stream is read to its end, not closed. Malformed
     * input throws IOException. The new map has no callbacks.
     */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole input is buffered first because JSONObject parses from a String, so the
        // complete file is held in memory.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // When the data holds more entries than capacity, the oldest ones are dropped as they are
        // inserted, and their saved files are deleted.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        List<Evicted> evicted = new ArrayList<Evicted>();
        try {
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            // A missing or non-array "items" gives an empty map rather than an error.
            JSONArray array = root.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }
                    String uri = object.optString("uri", "");
                    if (uri.length() == 0) {
                        continue;
                    }
                    CacheItem item = new CacheItem();
                    try {
                        item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
                    }
                    catch (IllegalArgumentException e) {
                        item.status = CacheItem.CacheStatus.NONE;
                    }
                    item.saved = object.optBoolean("saved", false);
                    item.cachedPath = object.optString("path", "");
                    // A present but null extension reads as unset, the same as an absent one.
                    item.extension = (object.has("extension") && !object.isNull("extension"))
                        ? object.optString("extension", "") : null;
                    item.progress = object.optLong("progress", 0);
                    item.playbackPosition = object.optInt("position", 0);
                    // The lock is taken only because insert expects its caller to hold it; the map
                    // is not shared yet.
                    synchronized (map) {
                        map.insert(uri, item, evicted);
                    }
                }
            }
        }
        catch (JSONException e) {
            throw new IOException("bad audio cache data: " + e.getMessage());
        }
        // Files of entries dropped during reading are deleted before the map is returned; no
        // callback is told, because the new map has none.
        map.deleteEvicted(evicted);
        return map;
    }

    // ============================================================
    // internals

    // a dropped entry whose file is to be deleted outside the lock
    private static final class Evicted
    {
        final String uri;
        final String path;

        Evicted(String uri, String path)
        {
            this.uri = uri;
            this.path = path;
        }
    }

    // copies of the entries, least recently used first
    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            list.add(new java.util.AbstractMap.SimpleImmutableEntry<String, CacheItem>(
                entry.getKey(), entry.getValue().copy()));
        }
        return list;
    }

    // the live item of uri, created (with cachedPath = getPath(uri)) when missing; caller holds the lock
    private CacheItem obtain(String uri, List<Evicted> evicted)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // The path is computed before insert, so for a new uri getFileName falls back to
            // getExtension(uri).
            item.cachedPath = getPath(uri);
            insert(uri, item, evicted);
        }
        return item;
    }

    // stores item (owned by the map from now on), then drops least recently used entries beyond
    // capacity; caller holds the lock
    private void insert(String uri, CacheItem item, List<Evicted> evicted)
    {
        // This normalises items from read and mergeFrom, so status and cachedPath are never null
        // inside the map.
        if (item.status == null) {
            item.status = CacheItem.CacheStatus.NONE;
        }
        if (item.cachedPath == null) {
            item.cachedPath = "";
        }
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // For example, with capacity 2 holding a then b, inserting c removes a and leaves b and c;
        // if a was saved and had a path, its file is queued for deletion.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getKey().equals(uri)) {
                continue;
            }
            iterator.remove();
            CacheItem dropped = eldest.getValue();
            // Entries that are not saved, or that have no path, are dropped without touching any
            // file.
            if (dropped.saved && dropped.cachedPath != null && dropped.cachedPath.length() > 0) {
                evicted.add(new Evicted(eldest.getKey(), dropped.cachedPath));
            }
        }
    }

    // deletes the files of evicted entries and reports each; called without the lock
    private void deleteEvicted(List<Evicted> evicted)
    {
        for (Evicted entry : evicted) {
            File file = new File(entry.path);
            // A file that is already gone counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(entry.uri, entry.path, deleted);
            }
        }
    }

    // the last path segment of a uri, without query or fragment; "" for a uri with no path
    private static String lastSegment(String uri)
    {
        if (uri == null) {
            return "";
        }
        String s = uri;
        int cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            // skip the authority: "http://host" has no path at all
            int pathStart = s.indexOf('/', scheme + 3);
            if (pathStart < 0) {
                return "";
            }
            s = s.substring(pathStart);
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private static String baseName(String uri)
    {
        String segment = lastSegment(uri);
        int dot = segment.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot, so ".hidden" stays whole and becomes "_hidden".
        if (dot > 0) {
            segment = segment.substring(0, dot);
        }
        StringBuilder name = new StringBuilder();
        // Each input character maps to exactly one output character, so the name is at most the
        // segment's first 32 characters.
        for (int i = 0; i < segment.length() && name.length() < MAX_BASE_NAME; i++) {
            char c = segment.charAt(i);
            name.append((isAsciiLetterOrDigit(c) || c == '-' || c == '_') ? c : '_');
        }
        return (name.length() > 0) ? name.toString() : "audio";
    }

    private static boolean isAsciiLetterOrDigit(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private static String sha1(String text)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first, which gives 40
                // characters for SHA-1's 20 bytes.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1
            throw new IllegalStateException(e);
        }
    }
}
