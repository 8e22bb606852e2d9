/*
 * A plain mutable record of one cached URI, plus a copy method that fills in defaults so every
 * copy has a status and a non-null path.
 */
package quavonix.folk.radio.ws;

/**
 * One entry of an AudioCacheMap: the state of one audio URI in the offline cache. The map hands
 * out copies (see AudioCacheMap.getItem), so reading the fields of a returned item is safe on any
 * thread, and writing them changes nothing in the map.
 */
public class CacheItem
{
    /**
     * Status of a cached URI. The names go out in the AudioCache STATUS_CHANGE broadcast and are
     * read back with valueOf, and they are stored by name in the saved cache file.
     */
    public enum CacheStatus
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Shared by every caller of empty(), so all absent URIs get the same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    // true once the file has been fully downloaded to cachedPath ("completed")
    public boolean saved;
    /**
     * Every new entry starts as NONE until a status is set.
     */
    public CacheStatus status = CacheStatus.NONE;
    // full local path of the cached file ("" when unknown)
    public String cachedPath = "";
    // resume position in milliseconds; 0 means the start
    public int playbackPosition;
    // bytes downloaded so far, as summed by AudioCacheMap.setProgress
    public long progress;
    // extension of the cached file name (".mp3", or ""); null until AudioCacheMap.setExtension
    String extension;

    /**
     * Package-private, so only code in this package creates entries.
     */
    CacheItem()
    {
    }

    /**
     * The shared item returned for URIs that are not in a cache: status NONE, not saved, no path.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }

    // field-by-field copy
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.saved = saved;
        // A null status becomes NONE and a null path becomes "", while a null extension stays
        // null.
        item.status = (status != null) ? status : CacheStatus.NONE;
        item.cachedPath = (cachedPath != null) ? cachedPath : "";
        item.playbackPosition = playbackPosition;
        item.progress = progress;
        item.extension = extension;
        return item;
    }
}
