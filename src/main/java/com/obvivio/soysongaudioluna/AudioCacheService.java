/*
 * Keeps one current AudioCacheMap of audio items and a static registry of maps by cache-file name.
 * It starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with intents,
 * and its four inner receivers handle their local broadcasts by updating item status, the registry
 * and the current map, then re-broadcasting results to in-process listeners. Requests come through
 * onStartCommand actions or direct calls such as download and deleteItem. A foreground
 * notification is held while foregroundCount is above zero, and when the count drops to zero any
 * change newer than the last save starts a save. The loadingFilename, savingFilename and
 * pendingFilename fields keep one load and one save per name in flight and chain a pending load
 * after a save ends.
 */
package com.obvivio.soysongaudioluna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * AudioCacheService manages the cache of downloaded audio files
 */

public class AudioCacheService extends Service implements AudioCacheProvider {

    // the default cache size
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds another cache file
     * into the current one and deletes that file. A plain LOADED is acted on only when it names
     * the current file, which it then switches to. CANCELLED, FILE_NOT_FOUND and ERROR are
     * re-broadcast only for the load now in progress, and that load is then marked finished.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
                // An empty or missing name ends handling of LOADED here, so neither branch below
                // ever sees it.
                if (filename == null || filename.length() == 0)
                    return;

                if (intent.getBooleanExtra("com.obvivio.soysongaudioluna.extra.MERGE_AND_DELETE", false)) {
                    boolean deleted = false;
                    // Repeats the check above; the filename is known non-empty at this point.
                    if (filename != null && filename.length() > 0) {
                        // Merging the current file into itself is skipped, and then no LOADED is
                        // broadcast for it.
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up by name in the static registry; with no
                            // entry nothing is merged, deleted or broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // set the listeners on the loaded map
                                map.deleteListener = deleteListener;
                                map.changeListener = statusListener;
                                // merge the current cacheMap into it
                                if (map != cacheMap && cacheMap != null)
                                    map.cloneFrom(cacheMap);

                                cacheMap = map;
                                // put the new cacheMap into the static variable
                                // so we can get at it and use it
                                registerCacheMap(currentFilename, cacheMap);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // delete the passed in filename
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                            // ignore deleted
                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // Records in private preferences that this file is gone, even when
                                // the file was already missing on disk.
                                markNotFound(AudioCacheService.this, filename);
                                removeCacheMap(filename);
                                deleted = true;
                            }
                        }
                    }
                    if (deleted) {
                        // Raising lastChangeTime makes hasUnsavedChanges true, so the merged map
                        // gets saved on the next release of the foreground count or in onDestroy.
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast a LOADED after the map gets merged
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {
                    // the cache loaded, switch to its map
                    switchCacheFile(filename, true);

                    // By now switchCacheFile has made the loaded map current; a pending load of
                    // the same file is dropped because it just finished.
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";

                    // keep track of the last change to see if saving is necessary
                    lastChangeTime = System.currentTimeMillis();

                    // Clearing loadingFilename after the broadcast lets startLoader accept this
                    // name again.
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
                // Only the load in progress is reported; cancellations for other names are
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
                // For a merge load, a missing file is only recorded in preferences and nothing is
                // broadcast.
                boolean merge = intent.getBooleanExtra("com.obvivio.soysongaudioluna.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obvivio.soysongaudioluna.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; errors from the current load produce a
                // generic ERROR with an empty EXTRA_FILE.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    } // AudioCacheLoaderReceiver

    /**
     * Handles AudioCacheSaver results. Each outcome acts only when it names savingFilename, which
     * startSaver uses to refuse a second save of the same name; clearing it ends that guard. After
     * any outcome, a non-empty pendingFilename starts its load, so a load waits for a save to
     * finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvivio.soysongaudioluna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // hasUnsavedChanges compares lastChangeTime against this, so it stays false
                    // until a later status change or merge.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    // check if there's another cache pending to be loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoader already clears pendingFilename when it accepts the name; the
                        // clear below also drops a name it refused, such as one already loading.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.obvivio.soysongaudioluna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // check if there's another cache pending to be loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.obvivio.soysongaudioluna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // check if there's another cache pending to be loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    } // AudioCacheSaverReceiver

    /**
     * Handles AudioCacheUpdater results, which concern cache files other than the current one. The
     * KEY extra carries the item uri and PATH the downloaded file, as set when the updater was
     * started from FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvivio.soysongaudioluna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.KEY");
                    if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired here; if it was cancelled the exception
                    // is swallowed and nothing else happens.
                    if (autoplay) {
                        PendingIntent autoplayPending = intent.getParcelableExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY_INTENT");
                        if (autoplayPending != null) {
                            try { autoplayPending.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only a uri this service counted as pending releases the foreground count;
                    // otherwise DOWNLOADED is still broadcast but the count stays as is.
                    if (isPending(uri)) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(uri, path);
                        // remove the downloading notification if there's none left
                        releaseForegroundNotification();
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.obvivio.soysongaudioluna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.KEY");
                // Cancellation by the updater broadcasts nothing; it only removes the uri from the
                // pending set and releases one foreground count.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    releaseForegroundNotification();
                }
            }
            else if ("com.obvivio.soysongaudioluna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.KEY");
                // Same as cancellation: an updater error is not re-broadcast, only the pending
                // entry and the foreground count are released.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    releaseForegroundNotification();
                }
            }
        }
    } // AudioCacheUpdaterReceiver

    /**
     * Handles FileDownloader broadcasts. "ours" means the AUDIO_CACHE_FILENAME extra names the
     * current cache file, as download() sets it. A message for another file still updates the
     * current map when the uri is in it, and a finished download for another file is also handed
     * to AudioCacheUpdater so that file's map is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.AUDIO_CACHE_FILENAME");
            boolean ours = (filename != null && filename.equals(currentFilename));
            // message is not for us if the uri does not exist in our cacheMap
            if ("com.obvivio.soysongaudioluna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // When ours is true the map is updated even if the uri is not yet an item in
                    // it.
                    if (ours || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPending = intent.getParcelableExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY_INTENT");
                            if (autoplayPending != null) {
                                try { autoplayPending.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the uri is removed below, because isPending is false
                        // once it is gone.
                        boolean removeNotification = (ours || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        // remove the downloading notification if there's none left
                        if (removeNotification) {
                            releaseForegroundNotification();
                        }
                    }

                    // Runs whether or not the block above ran, so a uri in the current map but
                    // downloaded for another file updates both maps.
                    if (!ours) {
                        // update another cacheMap that's not the current one
                        // start an update service
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0
                            && uri != null && uri.length() > 0
                            && path != null && path.length() > 0) {
                            // The updater is started as a foreground service with an explicit
                            // action; on success it answers with AudioCacheUpdater SAVED, handled
                            // by AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.obvivio.soysongaudioluna.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first; the three puts
                            // after it then set the file name, key and path explicitly.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.obvivio.soysongaudioluna.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.obvivio.soysongaudioluna.extra.KEY", uri);
                            updateIntent.putExtra("com.obvivio.soysongaudioluna.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.obvivio.soysongaudioluna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // to track which uri are already being downloaded
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (ours || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Tracked here as well as in download(), so downloads started elsewhere
                        // also count as pending; the set ignores duplicates. This does not raise
                        // foregroundCount.
                        trackPending(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            else if ("com.obvivio.soysongaudioluna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (ours || cacheMap.contains(uri)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("com.obvivio.soysongaudioluna.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.obvivio.soysongaudioluna.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filepart = "";
                        if (path != null) {
                            // The notification shows only the last path part: for "/data/x/a.mp3"
                            // the last '/' is at index 7, so filepart is "a.mp3". A backslash is
                            // tried only when there is no '/', and with neither the whole path is
                            // shown.
                            int sep = path.lastIndexOf('/');
                            if (sep < 0)
                                sep = path.lastIndexOf('\\');
                            filepart = (sep >= 0) ?
                                path.substring(sep + 1) : path;
                        }
                        // The one shared builder is reused, and notifying under the same id as
                        // startForeground updates the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filepart)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification,
                            notification);
                    }
                }
            }
            else if ("com.obvivio.soysongaudioluna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (ours || cacheMap.contains(uri)) {
                        // Status is set for any uri in the map, but the pending entry and
                        // foreground count are released only for ours or pending uris.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (ours || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            releaseForegroundNotification();
                        }
                    }
                }
            }
            else if ("com.obvivio.soysongaudioluna.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (ours || cacheMap.contains(uri)) {
                        // The status change also broadcasts STATUS_CHANGE through statusListener,
                        // before the ERROR broadcast below.
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            // The message goes under EXTRA_ERROR_MESSAGE and the uri under
                            // EXTRA_FILE, as in broadcastErrorMessage. Without a message,
                            // broadcastError sends an empty EXTRA_FILE.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(EXTRA_FILE, uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // As for cancellation, only ours or pending uris release the foreground
                        // count.
                        if (ours || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            releaseForegroundNotification();
                        }
                    }
                }
            }
        }
    } // FileDownloaderReceiver


    /**
     * Each call adds one to foregroundCount. releaseForegroundNotification subtracts one as
     * downloads end, or as download() ends a request without one.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        // Uses the same id as the progress updates in FileDownloaderReceiver, so they replace this
        // notification's content.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Subtracts one from foregroundCount, clamped at zero so that extra completions cannot
     * push it negative. When it reaches zero, unsaved changes are saved and the foreground
     * notification is removed.
     */
    private void releaseForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            // Saving when the count reaches zero means a batch of downloads ends in one save
            // rather than one per file.
            saveIfChanged();
            // stopForeground(true) removes the notification too.
            stopForeground(true);
        }
    }

    // the loaded cache maps, indexed by their filename
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Static, so the registry is shared by every service instance and by other classes through
     * getCacheMap. A null map removes the name, and an empty or null name is ignored;
     * ConcurrentHashMap rejects null keys and values, which these checks keep out. The map is
     * created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove( filename );
            }
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the file name in private preferences named
     * "AudioCacheService"; apply writes it asynchronously. An empty or null name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing if the registry was never created.
     */
    private static void removeCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, an unknown name or when nothing was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename;
     * startSaver ignores an empty name.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the filename and the map is reached by name. A save of a name already being saved is
     * refused; a save of a different name replaces savingFilename, so results for the earlier name
     * are then ignored by AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null
                && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.obvivio.soysongaudioluna.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    // save the current cacheMap if it changed since it was last saved
    private void saveIfChanged() {
        // Saves under currentFilename; when that is still empty, startSaver does nothing.
        if (hasUnsavedChanges()){
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Obtained in onCreate; used for progress updates and the notification channel.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of open download requests holding the foreground notification; never below zero after
     * a release.
     */
    private int foregroundCount;
    /**
     * Millisecond timestamps, both 0 at start, so hasUnsavedChanges is false until the first
     * change.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Name of the load or save in flight, empty when none; set to "" in onCreate once the
     * receivers are registered.
     */
    private String loadingFilename, savingFilename;
    /**
     * Name of the cache file the current map belongs to; download() tags each request with it.
     */
    String currentFilename = "";
    /**
     * A load to start once the current save ends; in this class it is only ever cleared.
     */
    private String pendingFilename = "";
    /**
     * Uris with a download started or reported as in progress, null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate; every broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;

    // broadcasts the result of deleting a cached file
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Given to every map this service makes current, so deletes a map performs itself are
        // reported as DELETED or as ERROR with a message.
        @Override
        public final void onDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The map that holds the cached audio items currently loaded.
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    /**
     * Extra listener called after each status broadcast when not null.
     */
    private AudioCacheProvider.StatusListener statusCallback;
    /**
     * Each item status change marks the cache as changed and sends STATUS_CHANGE with the item key
     * in EXTRA_FILE and the status name in EXTRA_STATUS.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(filename, status);

            // call the callbacks
            if (statusCallback != null)
                statusCallback.onStatusChanged(filename, status);
        }
    };

    /**
     * False for a null uri or when nothing is pending.
     */
    boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Creates the set on first use; adding a uri already present changes nothing.
     */
    private void trackPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file still on disk, or
     * a download was started; returns false for a null or empty uri, no map, or unavailable
     * storage. The foreground count is raised once per request and released when the request ends
     * without a download, or later when the download finishes, is cancelled or fails.
     */
    public boolean download(final String uri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayPendingIntent) {
        // Returning before the notification is shown keeps a repeat request for the same uri from
        // adding a second count that no download would release.
        if (isPending(uri)) {
            return true;
        }

        // Resets content text left on the shared builder by an earlier progress update.
        Notification notification = getNotificationBuilder()
                .setContentText( "" )
                .build();
        // foregroundCount is raised here, before the cached-file and storage checks below, and
        // lowered again where they end the request without a download.
        showForegroundNotification(notification);

        String path = "";
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // first check to see if the item is already cached
            // return if it's already there
            if (!overwrite && cacheMap.isCached(uri)) {
                // check if the file still exists
                path = cacheMap.getPath(uri);
                // A cached entry whose file has vanished falls through and is downloaded again.
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    releaseForegroundNotification();
                    return true;
                }
            }

            if (CacheStorage.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // check that the directory structure exists
                File basedir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; an existing directory is fine.
                basedir.mkdirs();
                // get a new output filename
                path = cacheMap.newFilePath(uri);
                // save the location in the item's record
                cacheMap.setPath(uri, path);

                // start the download service
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra(EXTRA_FROM_URI, uri);
                dlIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                dlIntent.putExtra("com.obvivio.soysongaudioluna.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this with currentFilename to decide whether a
                // result is ours.
                dlIntent.putExtra("com.obvivio.soysongaudioluna.extra.AUDIO_CACHE_FILENAME", currentFilename);
                long timestamp = System.currentTimeMillis();
                dlIntent.putExtra("com.obvivio.soysongaudioluna.extra.TIMESTAMP", timestamp);
                if (autoplayPendingIntent != null)
                    dlIntent.putExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                // the downloader must not overwrite an existing file
                dlIntent.putExtra("com.obvivio.soysongaudioluna.extra.OVERWRITE", false);

                // MIME types to avoid
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses typed text/html are refused, so a web page is not stored as audio.
                unacceptableMimeTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.obvivio.soysongaudioluna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Started with startService, unlike the saver and updater, which use
                // startForegroundService.
                startService(dlIntent);
                // The count raised above stays held until FileDownloaderReceiver or
                // AudioCacheUpdaterReceiver sees the download end.
                trackPending(uri);
                return true;
            }
        }

        releaseForegroundNotification();
        return false;
    }

    /**
     * Returns true once the request is accepted, before the asynchronous delete finishes; a failed
     * delete is reported later as an ERROR broadcast. An empty stored path also returns true with
     * nothing changed. False when there is no map, the uri is empty, storage is unavailable or the
     * item is not cached.
     */
    public boolean deleteItem(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0
            && CacheStorage.isAvailable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                // Runs when the delete task completes; the item stays in the map,
                                // marked not cached and READY.
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    // file is already deleted so mark not cached
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get this service instance through the ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true tells Android to call onRebind when a client binds again.
        return true;
    }

    /**
     * The broadcast manager is fetched first because the receivers below are registered with it.
     */
    @Override
    public void onCreate () {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; earlier versions use the builder
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channel id, the name shown to the user and the importance
            // The channel id "audio_cache" must match the one given to the builder in
            // getNotificationBuilder. The channel is low importance, with no lights, vibration or
            // badge, and is hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.INVALID is replaced by a fresh empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.INVALID)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cacheMap.changeListener = statusListener;

        // listen for broadcasts from FileDownloader
        if (downloaderReceiver == null) {
            // The receivers below are created only when their field is null, so each is registered
            // at most once per instance.
            IntentFilter filter = new IntentFilter("com.obvivio.soysongaudioluna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvivio.soysongaudioluna.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obvivio.soysongaudioluna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obvivio.soysongaudioluna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvivio.soysongaudioluna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // listen for broadcasts from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvivio.soysongaudioluna.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obvivio.soysongaudioluna.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obvivio.soysongaudioluna.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh saver receiver starts with no save in flight.
                savingFilename = "";
            }
        }

        // listen for broadcasts from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obvivio.soysongaudioluna.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // listen for broadcasts from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvivio.soysongaudioluna.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obvivio.soysongaudioluna.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obvivio.soysongaudioluna.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no more broadcasts reach a map being torn down;
     * saveIfChanged must run before cacheMap is set to null, since startSaver needs the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // stop listening for downloader broadcasts
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            // stop listening for saver broadcasts
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            // stop listening for loader broadcasts
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            // stop listening for updater broadcasts
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners keeps a map still held in the static registry from calling
            // back into this destroyed service.
            cacheMap.changeListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing beyond the default handling.
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY: Android does not restart the service after killing it. Each action is
     * handled and then the same value is returned.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        int returnVal = Service.START_NOT_STICKY;

        String action = intent.getAction();
        // the service was started to save the cache
        if (action.equals(kActionSaveCache)) {
            // get the filename for storing if passed in
            // otherwise use the current cacheMap filename
            String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
            // With no name in the intent the current file is used; if that is empty too, saveCache
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save.
            boolean changesOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!changesOnly || hasUnsavedChanges())
                saveCache(filename);
        }
        // the service was started to load the cache
        else if (action.equals(kActionLoadCache)) {
            // get the filename passed in
            String filename = intent.getStringExtra("com.obvivio.soysongaudioluna.extra.FILENAME");
            // no name was passed in so use the current cache file name
            if ((filename == null  || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // startLoader ignores an empty name and a name already loading.
            startLoader(filename);
        }
        else if (action.equals(kActionSetItem)) {
        }
        else if (action.equals(kActionDownload)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.obvivio.soysongaudioluna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY", false);
            PendingIntent autoplayAction = intent.getParcelableExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here; outcomes reach clients as broadcasts.
            download(uri, overwrite, autoplay, autoplayAction);
        }
        else if (action.equals(kActionDelete)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // As with download, the outcome is reported only through broadcasts.
            deleteItem(uri);
        }

        return returnVal;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * With no registered map for the name, a fresh empty map is made current and registered and a
     * load is started. With one, it is reused and, when overwrite is set, the previous current
     * map's items are copied into it. currentFilename changes in both cases.
     */
    void switchCacheFile(String filename, boolean overwrite) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.changeListener = statusListener;
            registerCacheMap(filename, cacheMap);

            // The load's LOADED broadcast reaches AudioCacheLoaderReceiver, which calls back here
            // with overwrite true; the registered map is then found and merged.
            startLoader(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.changeListener = statusListener;
            // merge the current cache into the loaded one if asked
            if (overwrite && cacheMap != null && map != cacheMap)
                map.cloneFrom(cacheMap);
            cacheMap = map;
        }

        currentFilename = filename;
    }

    // boolean whether the cache needs saving due to any changes made since last saved
    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 ms after a save at 4000 ms gives true; a save completing at
        // 6000 ms makes it false again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * These accessors forward to the current map and return "", false or CacheItem.empty() when it
     * is null, as after onDestroy. Their filename parameters are passed to the map as item keys.
     */
    public String getCurrentCachePath() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }
    public void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, flag);
        }
    }
    public void setItemSize(String filename, int size) {
        if (cacheMap != null)
            cacheMap.setSize(filename,size);
    }
    public void setItemSizeAndStatus(String filename, int size, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(filename, size, status);
    }
    public void setItemStatus(String filename, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(filename, status);
    }
    public CacheItem getItem(String filename) {
        if (cacheMap != null)
            return cacheMap.getItem(filename);
        return CacheItem.empty();
    }
    public boolean containsItem(String filename) {
        if (cacheMap != null)
            return cacheMap.contains(filename);
        return false;
    }
    public boolean isCached(String filename) {
        if (cacheMap != null)
            return cacheMap.isCached(filename);
        return false;
    }
    public String getItemPath(String filename) {
        if (cacheMap != null)
            return cacheMap.getPath(filename);
        return "";
    }
    public String getItemName(String filename) {
        if (cacheMap != null)
            return cacheMap.getName(filename);
        return "";
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and shared; content text and progress set by callers stay on the builder,
        // which is why download() resets the text.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Preference file and key prefix used by markNotFound.
     */
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";
    private static final String SHARED_NAME = "AudioCacheService";

    /**
     * Actions accepted by onStartCommand, broadcasts this service sends, and the extras they
     * carry.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.obvivio.soysongaudioluna.extra.ONLY_IF_CHANGED";
    public static final String kActionDownload = "com.obvivio.soysongaudioluna.AudioCache.action.DOWNLOAD";
    public static final String kActionSaveCache = "com.obvivio.soysongaudioluna.AudioCache.action.SAVE_CACHE";
    public static final String kActionLoadCache = "com.obvivio.soysongaudioluna.AudioCache.action.LOAD_CACHE";
    public static final String kActionDelete = "com.obvivio.soysongaudioluna.AudioCache.action.DELETE";
    public static final String kActionSetItem = "com.obvivio.soysongaudioluna.AudioCache.action.SET_ITEM";
    public static final String DOWNLOADED = "com.obvivio.soysongaudioluna.AudioCache.broadcast.DOWNLOADED";
    public static final String DOWNLOADING = "com.obvivio.soysongaudioluna.AudioCache.broadcast.DOWNLOADING";
    public static final String DELETED = "com.obvivio.soysongaudioluna.AudioCache.broadcast.DELETED";
    public static final String LOADED = "com.obvivio.soysongaudioluna.AudioCache.broadcast.LOADED";
    public static final String SAVED = "com.obvivio.soysongaudioluna.AudioCache.broadcast.SAVED";
    public static final String ERROR = "com.obvivio.soysongaudioluna.AudioCache.broadcast.ERROR";
    public static final String CANCELLED = "com.obvivio.soysongaudioluna.AudioCache.broadcast.CANCELLED";
    public static final String ALREADY_IN_CACHE = "com.obvivio.soysongaudioluna.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String STATUS_CHANGE = "com.obvivio.soysongaudioluna.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.obvivio.soysongaudioluna.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.obvivio.soysongaudioluna.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.obvivio.soysongaudioluna.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.obvivio.soysongaudioluna.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.obvivio.soysongaudioluna.extra.FILE";


    /**
     * Every broadcast here goes through LocalBroadcastManager, so only receivers in this process
     * get it, and each adds CATEGORY_DEFAULT.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvivio.soysongaudioluna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvivio.soysongaudioluna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvivio.soysongaudioluna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is empty because this generic error names no item.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each receiver field is null when not registered; onCreate and onDestroy use that to register
     * and unregister once.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Ignores an empty name and a name already loading; loadingFilename is set before the service
     * starts so a second call for the same name is refused until AudioCacheLoaderReceiver clears
     * it.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.obvivio.soysongaudioluna.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            // remove the pending file if this is it
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }
}
