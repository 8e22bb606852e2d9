/*
 * Operations of the audio cache, keyed by the stream uri. They cover queueing and cancelling
 * downloads; per-item status, progress, completion and resume position; lookups of cached files,
 * their names and the cache directory; and switching to or merging saved cache files.
 */
package quavonix.folk.radio.ws;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService use of it, directly through its LocalBinder.
 */
public interface AudioCacheApi
{
    // queue a download of uri into the cache; false when the cache is disabled or uri is empty
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent startIntent);

    // download without overwrite or autoplay
    boolean downloadDefault(String uri);

    // ask the downloader to cancel a queued or running download
    void cancelDownload(String uri);

    // delete the cached file of uri and reset its item
    boolean deleteCache(String uri);

    void setStatus(String uri, CacheItem.CacheStatus status);

    /**
     * additionalProgress is an increment to the stored progress, not a new total.
     */
    void setProgressStatus(String uri, int additionalProgress, CacheItem.CacheStatus status);

    void setProgress(String uri, int additionalProgress);

    void setCompleted(String uri, boolean completed);

    // resume position of uri in milliseconds (0 = from the start)
    void setPlaybackPosition(String uri, int ms);

    CacheItem getCacheItem(String uri);

    boolean isCached(String uri);

    boolean hasCachedFile(String uri);

    String getCachedPath(String uri);

    String getCacheFileName(String uri);

    String getCacheDirectory();

    // merge a saved cache file into the current cache, then delete that file
    void mergeAndDelete(String audioCacheFileName);

    // make the named saved cache the current one
    void selectCache(String audioCacheFileName);
}
