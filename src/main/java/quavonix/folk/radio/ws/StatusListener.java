/*
 * One call per change, carrying the item's uri and its new status.
 */
package quavonix.folk.radio.ws;

/**
 * Told by an AudioCacheMap of every change of an item's status.
 */
public interface StatusListener
{
    void setStatus(String uri, CacheItem.CacheStatus status);
}
