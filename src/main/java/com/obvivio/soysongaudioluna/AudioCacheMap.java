/*
 * Holds the audio cache index: a capacity-bounded, access-ordered map from uri to CacheItem,
 * guarded by the instance lock. Setters create items on demand through item(), so setting any
 * field of an unknown uri adds it and may evict the least recently used entry, deleting that
 * entry's file. setStatus reports to the change listener outside the lock, and write and read
 * persist the whole index in a tagged binary format.
 */
package com.obvivio.soysongaudioluna;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items keyed by uri, least recently used first. Past its capacity the least recently
 * used item is dropped and its file deleted.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Marks a map that is not to be used.
     */
    static final AudioCacheMap INVALID = new AudioCacheMap(0, null);

    private static final String FORMAT = "audiocache/1";

    volatile DeleteListener deleteListener;
    volatile AudioCacheProvider.StatusListener changeListener;
    private final int capacity;
    /**
     * The third argument orders entries by access: get moves an entry to the end, so getItem,
     * isCached, getPath and every setter count as use, while contains does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each insertion; returning true removes the eldest entry. Example: with
            // capacity 2 holding a and b, adding c evicts whichever of a and b was used longest
            // ago.
            if (size() <= capacity)
                return false;
            CacheItem item = eldest.getValue();
            // An empty path means no file was recorded. The listener hears only about files that
            // existed, and the entry is dropped even when the delete fails.
            if (item.path.length() > 0 && new File(item.path).exists()) {
                boolean deleted = new File(item.path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(eldest.getKey(), item.path, deleted);
            }
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obvivio.soysongaudioluna/cache/audio").getAbsolutePath();
    }

    /**
     * A new file in the cache folder that keeps the uri's extension.
     */
    String newFilePath(String uri)
    {
        String name = getName(uri);
        int dot = name.lastIndexOf('.');
        // Example: a uri whose last segment is song.mp3 gives a random UUID name ending in .mp3; a
        // segment without a dot gives no extension.
        return new File(getDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getAbsolutePath();
    }

    String getName(String uri)
    {
        String name = uri == null ? null : Uri.parse(uri).getLastPathSegment();
        return name == null ? "" : name;
    }

    synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // A copy is returned so callers cannot change the stored item outside the lock; an unknown
        // uri gives a default item and is not added.
        return item == null ? CacheItem.empty() : item.copy();
    }

    synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.path;
    }

    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.name = getName(uri);
            items.put(uri, item);
        }
        return item;
    }

    synchronized void setCached(String uri, boolean cached)
    {
        item(uri).cached = cached;
    }

    synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    synchronized void setSize(String uri, int size)
    {
        item(uri).size = size;
    }

    void setSizeAndStatus(String uri, int size, CacheItem.Status status)
    {
        setSize(uri, size);
        setStatus(uri, status);
    }

    void setStatus(String uri, CacheItem.Status status)
    {
        synchronized (this) {
            item(uri).status = status;
        }
        // The volatile field is read once so the null check and the call use the same listener,
        // and the call runs after the lock is released.
        AudioCacheProvider.StatusListener listener = changeListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    /**
     * Merges the other map's items into this one; an item of the same uri is replaced.
     */
    void cloneFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Items are copied under the other map's lock and inserted under this one, so the two
        // locks are never held together.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeUTF(FORMAT);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.name);
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        if (!FORMAT.equals(in.readUTF()))
            throw new IOException("not an audio cache file");
        // Entries are added to whatever the map already holds; reading more items than the
        // capacity evicts the earliest ones read and deletes their files.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.name = in.readUTF();
            item.path = in.readUTF();
            item.size = in.readInt();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            items.put(uri, item);
        }
    }
}
