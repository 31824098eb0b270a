/*
 * Background worker that loads a saved cache map from app-private storage and announces the
 * outcome. It reads the file into a fresh map sized by AudioCacheService, registers the map unless
 * the service was destroyed meanwhile, and always ends with one local broadcast whose action ends
 * in FILE_NOT_FOUND, CANCELLED, LOADED or ERROR.
 */
package com.obvivio.soysongaudioluna;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends CancellableIntentService
{
    private static final String EXTRA_MERGE_AND_DELETE = "com.obvivio.soysongaudioluna.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;

        if (filename == null || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
                // The read can take time, so destruction is checked after it; a cancelled load
                // leaves nothing registered.
                result = destroyed ? "CANCELLED" : "LOADED";
                if (!destroyed)
                    AudioCacheService.registerCacheMap(filename, map);
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent extras = new Intent();
        extras.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The merge flag is passed back unchanged so the receiver can act on it.
        extras.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        AudioCacheSaver.broadcast(this, "com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast." + result, extras);
    }
}
