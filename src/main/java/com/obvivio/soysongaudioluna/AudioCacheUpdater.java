/*
 * Marks one key as downloaded in the cache map named by the request and writes that map back to
 * its file. It uses the map registered with AudioCacheService when there is one, so the in-memory
 * map and its listener see the change. Otherwise it loads the file into a fresh map, or starts
 * empty when there is no file.
 */
package com.obvivio.soysongaudioluna;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Any other action is ignored and sends no broadcast.
        if (!"com.obvivio.soysongaudioluna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
            return;

        String filename = request.getStringExtra("com.obvivio.soysongaudioluna.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.obvivio.soysongaudioluna.extra.KEY");
        String path = request.getStringExtra("com.obvivio.soysongaudioluna.extra.PATH");
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        map.read(in);
                    }
                }
            }
            // These setters add the key if it is absent, which can evict the least recently used
            // entry and delete its file.
            map.setCached(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
        }
        catch (IOException e) {
            result = "ERROR";
        }

        // The original request is sent as the extras, so receivers get back the filename, key and
        // path.
        AudioCacheSaver.broadcast(this, "com.obvivio.soysongaudioluna.AudioCacheUpdater.broadcast." + result, request);
    }
}
