/*
 * Background worker that writes a registered cache map to app-private storage and broadcasts
 * SAVED, CANCELLED or ERROR. Its static helpers are shared by the cache services: startForeground
 * posts the common notification, and broadcast sends a local broadcast with the given extras.
 */
package com.obvivio.soysongaudioluna;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends CancellableIntentService
{
    static final String EXTRA_FILENAME = "com.obvivio.soysongaudioluna.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The cache services are started as foreground services, so each shows this notification
     * while it works.
     */
    static void startForeground(Service service)
    {
        // The id and channel are fixed, so every cache service posts into the same notification
        // slot.
        service.startForeground(R.id.audio_cache_save_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    static void broadcast(Context context, String action, Intent extras)
    {
        Intent intent = new Intent(action);
        // A filter matches only if it lists every category the intent carries, so each receiver's
        // filter must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A filename with no registered map falls through and reports ERROR.
        String result = "ERROR";

        if (destroyed) {
            result = "CANCELLED";
        }
        else if (map != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            }
            catch (IOException e) {
                // A failed write can leave a partial file; removing it means a later load finds no
                // file rather than a damaged one.
                getFileStreamPath(filename).delete();
            }
        }

        Intent extras = new Intent();
        extras.putExtra(EXTRA_FILENAME, filename);
        broadcast(this, "com.obvivio.soysongaudioluna.AudioCacheSaver.broadcast." + result, extras);
    }
}
