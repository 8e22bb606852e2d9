/*
 * Combines two static switches with the external storage state to decide whether caching and
 * automatic downloads are allowed.
 */
package quavonix.folk.radio.ws;

import android.os.Environment;

/**
 * Switches of the offline audio cache. There is no settings screen, so they are plain static
 * fields, on by default.
 */
public final class CachePrefs
{
    // whether files may be cached at all
    static volatile boolean cacheEnabled = true;
    // whether queued downloads may resume on their own
    static volatile boolean downloadAllowed = true;

    /**
     * The class has only static members, so no instance is made.
     */
    private CachePrefs()
    {
    }

    // the cache is switched on and external storage is mounted
    public static boolean isCacheEnabled()
    {
        // Both must hold: with cacheEnabled true but storage unmounted, the cache reads as off.
        return cacheEnabled && isStorageAvailable();
    }

    // external storage is mounted (readable and writable)
    private static boolean isStorageAvailable()
    {
        // MEDIA_MOUNTED_READ_ONLY does not match, so read-only storage counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // queued downloads may resume
    public static boolean isDownloadAllowed()
    {
        // Unlike isCacheEnabled, this ignores the storage state.
        return downloadAllowed;
    }
}
