/*
 * Declares the callback through which cache maps report an item's status change.
 */
package com.obvivio.soysongaudioluna;

/**
 * A cache of downloaded audio that reports the status of its items.
 */
public interface AudioCacheProvider
{
    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
