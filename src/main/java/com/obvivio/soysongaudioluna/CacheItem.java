/*
 * Value record for one cache entry, defaulting to an empty name and path, size 0, not cached and
 * READY; AudioCacheMap changes these fields under its lock and hands out copies.
 */
package com.obvivio.soysongaudioluna;

/**
 * One cached uri: its file name, the path of its download, size, cached flag and status.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String name = "";
    String path = "";
    int size;
    boolean cached;
    Status status = Status.READY;

    /**
     * The item of a uri the cache doesn't hold.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        // A field-by-field copy; every field is a string, a primitive or an enum, so the copy
        // shares nothing mutable.
        CacheItem item = new CacheItem();
        item.name = name;
        item.path = path;
        item.size = size;
        item.cached = cached;
        item.status = status;
        return item;
    }
}
