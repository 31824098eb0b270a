/*
 * Runs playlist work as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread, while a CANCEL intent is acted on at once in onStartCommand on the main
 * thread. Each step is recorded by setStatus both in a field and in SharedPreferences, so the
 * static isLoadingOrExpanding-style queries work from any Context without a running instance.
 * Results go out as local broadcasts named from getBroadcastPrefix. The static currentPlaylist
 * ties the actions together: LOAD and EXPAND replace it, and EXPAND and SAVE start from it.
 * onCreate must run before any broadcast, since it supplies broadcastManager.
 */
package com.obvivio.soysongaudioluna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Playlist management and persistence
 * - loading and saving playlist files
 * - expanding playlists from arrays of tracks
 */
public class PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because two threads use them. onStartCommand and onDestroy run on
     * the main thread, and onHandleIntent runs on the IntentService worker thread. A cancel
     * request is therefore seen by a load or expansion that is already running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, whether for a load or a save, and cancel and onDestroy mark
     * it through this reference.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the expand action and kept afterwards, so later load results also check its
     * cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Null until onCreate runs, and every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A cancel intent sets this to true, and it stays true for the life of this service instance.
     * Any later intent handled by the same instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so the current playlist outlives the service instance. The load, expand and
     * save actions all share it.
     */
    private static Playlist currentPlaylist;

    /**
     * Create a new PlaylistManager object
     */
    public PlaylistManager()
    {
        // Names the worker thread on which onHandleIntent runs.
        super("PlaylistManager");
    }

    /**
     * Create an intent to load a playlist file
     */
    static
    Intent createLoadIntent(Context context,
                            String filename)
    {
        // The explicit component makes the intent start this service, and the action selects the
        // LOAD branch in onHandleIntent.
        Intent intent = new Intent(getLoadAction(), null, context, PlaylistManager.class);

        intent.putExtra(getFilenameExtra(), filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist saved at any
        // time is accepted. Intents without this extra get the one-day default instead.
        intent.putExtra(getMaxAgeMillisecsExtra(), 0L);

        return intent;
    }

    /**
     * Create an intent to expand the current playlist from string-array resources, optionally
     * saving it to a file afterwards
     */
    static
    Intent createExpandIntent(Context context,
                              int filesResId,
                              int titlesResId,
                              int descriptionsResId,
                              int trackTypesResId,
                              String filename,
                              boolean saveAfterExpanding)
    {
        // Only resource ids travel in the intent, and the string arrays are resolved later on the
        // worker thread.
        Intent intent = new Intent(getExpandAction(), null, context, PlaylistManager.class);

        intent.putExtra(getFilesResIdExtra(), filesResId);
        intent.putExtra(getTitlesResIdExtra(), titlesResId);
        intent.putExtra(getDescriptionsResIdExtra(), descriptionsResId);
        intent.putExtra(getTrackTypesResIdExtra(), trackTypesResId);
        intent.putExtra(getFilenameExtra(), filename);
        intent.putExtra(getSaveAfterExpandingExtra(), saveAfterExpanding);

        return intent;
    }

    private Playlist
    loadPlaylist(String filename,
                 long maxAgeMillisecs)
    {
        // Returns null when the file is missing, unreadable or stale, or when the load was
        // cancelled or failed. Only the first three outcomes set a status here. A cancelled or
        // failed load keeps whatever status the caller set.
        Playlist playlist = null;

        // Create a playlist loader and attempt to load the playlist filename
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                // load can also return normally, with state FAILED for a wrong header or ABORTED
                // after a cancel. Only thrown errors reach the catches below.
                this.loader.load(this, filename);

                // Only use the playlist if loading was neither cancelled nor failed
                if (!this.loader.isCancelled() &&
                    this.loader.state != Playlist.PlaylistLoader.StoreState.FAILED)
                {
                    // The playlist was loaded, now check the age of the saved playlist
                    long playlistAge = now - this.loader.savedTimeMillis;

                    // Example with the one-day default: a playlist saved 25 hours ago has an age
                    // of 90,000,000 ms. That exceeds 86,400,000, so it is STALE. A negative age
                    // means the saved time is in the future, and that is also treated as stale.
                    if (maxAgeMillisecs > 0L &&
                        (playlistAge < 0L || playlistAge > maxAgeMillisecs))
                    {
                        // A stale playlist is not used, so the method returns null with STALE as
                        // the status.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The audio service gets the playlist before onHandleIntent makes it the
                        // current playlist and broadcasts it.
                        playlist = new Playlist(this.loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);

                        // If the playlist is good to use, send it to the
                        // audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The status is set, but no error broadcast is sent here. onHandleIntent sends
                // PLAYLIST_NOT_LOADED instead.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Non-null only on the FRESH path.
        return playlist;
    }

    /**
     * The default time in milliseconds to consider valid a saved playlist after which
     * it is considered stale
     *
     * @return The default time in milliseconds to consider valid a saved playlist after which
     * it is considered stale
     */
    static private long
    getMaxAgeMillisecsDefault()
    {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
        return 86400000L;
    }

    /**
     * Static, so activities can check progress through any ContextWrapper. It returns UNKNOWN when
     * nothing was ever saved.
     */
    static PlaylistStatus
    readStatus(ContextWrapper contextWrapper)
    {
        // This reads the persisted status, so it reflects the last value written even when no
        // service instance is running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;

        // The same file that saveStatus writes, under the same "STATUS" key.
        preferences = contextWrapper.getSharedPreferences(getPreferencesFile(), Context.MODE_PRIVATE);

        if (preferences != null &&
            preferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // The value under "STATUS" is only ever written by saveStatus, using name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String
    getActionPrefix()
    {
        // Every action and broadcast name starts with this string, so create*Intent,
        // onHandleIntent and receivers all match on the same text.
        return "com.obvivio.soysongaudioluna.Audioplayer_1578669218_b12bbe2e08.PlaylistManager.";
    }

    static private String
    getPreferencesFile()
    {
        // Names the SharedPreferences file that holds the persisted status.
        return "com.obvivio.soysongaudioluna.Audioplayer_1578669218_b12bbe2e08.PlaylistManager";
    }

    static private String
    getLoadAction()
    {
        return getActionPrefix() + "action.LOAD";
    }

    static private String
    getCancelAction()
    {
        // The only action onStartCommand acts on, and onHandleIntent ignores it.
        return getActionPrefix() + "action.CANCEL";
    }

    static private String
    getSaveAction()
    {
        // A SAVE intent saves the current playlist to the file named by its FILENAME extra.
        return getActionPrefix() + "action.SAVE";
    }

    static private String
    getExpandAction()
    {
        return getActionPrefix() + "action.EXPAND";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static and shared by all actions, and LOAD and EXPAND set it before broadcasting their
        // results.
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file with a specified file name
     *
     * @param playlist The Playlist object to save
     * @param filename Name of the file to save to
     */
    private void
    savePlaylist(Playlist playlist,
                 String filename)
    {
        // A missing playlist or a null or empty file name is reported as ERROR_SAVING. With a null
        // file name, the error broadcast carries no filename extra.
        if (playlist == null ||
            filename == null ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);

            // The save reuses the loader field, so a later cancel or onDestroy sees this saving
            // loader instead of an earlier load's.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    // SAVED is recorded only after save returns without an exception, and the
                    // broadcast follows it.
                    setStatus(PlaylistStatus.SAVED);

                    // If the playlist was saved, notify the UI
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static private String
    getCategory()
    {
        // Added to every broadcast. A receiver's IntentFilter must list CATEGORY_DEFAULT, because
        // each category on an intent has to appear in the filter for it to match.
        return Intent.CATEGORY_DEFAULT;
    }

    static String
    getBroadcastPrefix()
    {
        return getActionPrefix() + "broadcast.";
    }

    static String
    getPlaylistLoadedBroadcastAction()
    {
        // Carries the FILENAME and PLAYLIST_ID extras.
        return getBroadcastPrefix() + "PLAYLIST_LOADED";
    }

    static String
    getPlaylistNotLoadedBroadcastAction()
    {
        // Sent for a stale, missing or unreadable file, with the status name in the STATUS extra.
        return getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
    }

    static String
    getPlaylistSavedBroadcastAction()
    {
        // Carries only the FILENAME extra.
        return getBroadcastPrefix() + "PLAYLIST_SAVED";
    }

    static String
    getErrorBroadcastAction()
    {
        // Shared by load, expand and save failures and cancellations, and the STATUS extra tells
        // them apart.
        return getBroadcastPrefix() + "ERROR";
    }

    static String
    getPlaylistExpandedBroadcastAction()
    {
        // Carries only the PLAYLIST_ID extra, so receivers read the tracks through
        // getCurrentPlaylist.
        return getBroadcastPrefix() + "PLAYLIST_EXPANDED";
    }

    static private String
    getExtraPrefix()
    {
        // Extra keys use a different prefix from the actions, so senders and readers must both go
        // through these getters to agree.
        return "com.obvivio.soysongaudioluna.PlaylistManager.extra.";
    }

    static String
    getFilenameExtra()
    {
        return getExtraPrefix() + "FILENAME";
    }

    static private String
    getPlaylistIdExtra()
    {
        return getExtraPrefix() + "PLAYLIST_ID";
    }

    static private String
    getStatusExtra()
    {
        // Holds a PlaylistStatus name, which receivers can turn back into a constant with valueOf.
        return getExtraPrefix() + "STATUS";
    }

    static private String
    getMaxAgeMillisecsExtra()
    {
        // A long in milliseconds. Any value of 0 or less turns off the age check, so -5 behaves
        // like 0.
        return getExtraPrefix() + "MAX_AGE_MILLISECS";
    }

    static private String
    getFilesResIdExtra()
    {
        return getExtraPrefix() + "FILES_RES_ID";
    }

    static private String
    getTitlesResIdExtra()
    {
        return getExtraPrefix() + "TITLES_RES_ID";
    }

    static private String
    getDescriptionsResIdExtra()
    {
        return getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    }

    static private String
    getTrackTypesResIdExtra()
    {
        return getExtraPrefix() + "TRACK_TYPES_RES_ID";
    }

    static private String
    getSaveAfterExpandingExtra()
    {
        // When true and a file name is given, a successful expansion is followed by a save.
        return getExtraPrefix() + "SAVE_AFTER_EXPANDING";
    }

    private void
    setStatus(PlaylistStatus status)
    {
        // broadcastError reads this in-memory field. setStatus must therefore run before any error
        // broadcast, or the broadcast carries the wrong status.
        this.status = status;
        // Persists under the "STATUS" key that readStatus looks up.
        saveStatus("STATUS", status);
    }

    private void
    broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPlaylistSavedBroadcastAction());
        intent.addCategory(getCategory());

        // The file name lets receivers tell which save finished.
        intent.putExtra(getFilenameExtra(), filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void
    saveStatus(String key,
               PlaylistStatus value)
    {
        SharedPreferences preferences = this.getSharedPreferences(getPreferencesFile(), Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor preferenceEditor = preferences.edit();

            if (preferenceEditor != null)
            {
                // Stored as the constant's name, which readStatus turns back with valueOf.
                preferenceEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after it sees the
                // new value.
                preferenceEditor.commit();
            }
        }
    }

    private void
    broadcastError(String filename,
                   String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getErrorBroadcastAction());
        intent.addCategory(getCategory());

        intent.putExtra(getStatusExtra(), status.name());

        // Null filename or id values are left out of the intent, so receivers see them as absent.
        if (filename != null)
        {
            intent.putExtra(getFilenameExtra(), filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(getPlaylistIdExtra(), playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist
    getCurrentPlaylist()
    {
        // Null before any load or expand has set it.
        return currentPlaylist;
    }

    static boolean
    isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so it needs no service instance. A later setStatus to any
        // other value makes it false.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean
    isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        // Only LOADING and EXPANDING count, so end states such as FRESH or EXPANDED give false.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean
    isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void
    onCreate()
    {
        super.onCreate();

        // Obtained here, before any intent is handled, because all broadcast code uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
    onDestroy()
    {
        // Gently ask the playlist loader to quit by setting the abort flag
        if (this.status != PlaylistStatus.SAVING &&
            this.loader != null &&
            (this.loader.state == Playlist.PlaylistLoader.StoreState.PENDING ||
             this.loader.state == Playlist.PlaylistLoader.StoreState.RUNNING))
        {
            // A loader that is saving is left alone, so destroying the service does not abort a
            // save partway through. Only a pending or running load is marked ABORTED.
            this.loader.state = Playlist.PlaylistLoader.StoreState.ABORTED;
        }

        // Gently ask the playlist expander to quit by setting the abort flag
        if (this.expander != null &&
            (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
             this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
        {
            // cancel sets CANCELLED, which expand checks before each track.
            this.expander.cancel();
        }

        // super.onDestroy is called after the abort flags are set, so they are in place before
        // IntentService stops its worker.
        super.onDestroy();
    }

    @Override
    protected void
    onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // The constant is compared first, so a null action matches no branch and the intent is
            // ignored.
            if (getLoadAction().equals(action))
            {
                PlaylistStatus endStatus;

                // This is set before the file name is checked, so isLoadingOrExpanding reports
                // true for the whole request, including the error path.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(getFilenameExtra());
                // Falls back to the one-day default when the intent has no max-age extra.
                // createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(getMaxAgeMillisecsExtra(), PlaylistManager.getMaxAgeMillisecsDefault());

                // A missing or empty file name skips loading and ends as ERROR_LOADING with an
                // error broadcast.
                if (filename == null ||
                    "".equals(filename))
                {
                    endStatus = PlaylistStatus.ERROR_LOADING;
                }
                else
                {
                    // Returns null with STALE, NOT_FOUND or ERROR_LOADING already set, or returns
                    // a loaded playlist that AudioService has already received.
                    Playlist playlist = loadPlaylist(filename,
                                                     maxAgeMillisecs);

                    // A cancel request may have reached the flag, the loader or the expander. Any
                    // one of the three ends the load as CANCELLED_LOADING, even if a playlist was
                    // returned.
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                    {
                        // A playlist returned before the cancel is dropped: it is not made current
                        // and no loaded broadcast is sent, though AudioService already received
                        // it.
                        endStatus = PlaylistStatus.CANCELLED_LOADING;
                    }
                    else
                    {
                        // A null end status means the outcome is broadcast as loaded or not-loaded
                        // below, and no error broadcast follows.
                        endStatus = null;

                        if (playlist != null)
                        {
                            // If the playlist was loaded, notify the UI that it is the new current playlist
                            Intent loadedBroadcastIntent = new Intent();

                            loadedBroadcastIntent.setAction(getPlaylistLoadedBroadcastAction());
                            loadedBroadcastIntent.addCategory(getCategory());

                            // The current playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);

                            loadedBroadcastIntent.putExtra(getFilenameExtra(), filename);
                            // Receivers identify the new playlist by this id together with the
                            // file name.
                            loadedBroadcastIntent.putExtra(getPlaylistIdExtra(), playlist.id);

                            this.broadcastManager.sendBroadcast(loadedBroadcastIntent);
                        }
                        else
                        {
                            Intent notLoadedBroadcastIntent = new Intent();

                            notLoadedBroadcastIntent.setAction(getPlaylistNotLoadedBroadcastAction());
                            notLoadedBroadcastIntent.addCategory(getCategory());
                            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is still LOADING when the loader reported a
                            // failure.
                            notLoadedBroadcastIntent.putExtra(getStatusExtra(), status.name());
                            notLoadedBroadcastIntent.putExtra(getFilenameExtra(), filename);

                            this.broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                        }
                    }
                }

                if (endStatus != null)
                {
                    // endStatus is stored first and then broadcast, so the error broadcast reports
                    // ERROR_LOADING or CANCELLED_LOADING.
                    setStatus(endStatus);
                    broadcastError(filename, null);
                }
            }
            else if (getExpandAction().equals(action))
            {
                PlaylistStatus endStatus;

                // Set first, so isExpanding and isSavingOrExpanding report true while resources
                // are read.
                setStatus(PlaylistStatus.EXPANDING);

                // This local name hides the static field. It only reads the shared playlist, and
                // only setCurrentPlaylist changes it.
                Playlist currentPlaylist = PlaylistManager.getCurrentPlaylist();
                // Captured before expansion, so any error broadcast names the playlist that was
                // being expanded.
                String playlistId = null;

                if (currentPlaylist != null)
                {
                    playlistId = currentPlaylist.id;
                }

                // All four resource ids default to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply every one.
                final int resIdFiles = intent.getIntExtra(PlaylistManager.getFilesResIdExtra(), 0);
                final int resIdTitles = intent.getIntExtra(PlaylistManager.getTitlesResIdExtra(), 0);
                final int resIdDescriptions = intent.getIntExtra(PlaylistManager.getDescriptionsResIdExtra(), 0);
                final int resIdTrackTypes = intent.getIntExtra(PlaylistManager.getTrackTypesResIdExtra(), 0);

                final String filename = intent.getStringExtra(getFilenameExtra());
                final boolean saveWanted = intent.getBooleanExtra(PlaylistManager.getSaveAfterExpandingExtra(),
                                                                  false);
                // A null filename is not the empty string. With saveWanted true and filename null,
                // !"".equals(null) is true, so needToSave is true and savePlaylist then reports
                // ERROR_SAVING.
                final boolean needToSave = !"".equals(filename) && saveWanted;
                Playlist expandedPlaylist = null;

                if (currentPlaylist == null)
                {
                    // There is nothing to expand from, so no resources are read and the error
                    // broadcast carries no playlist id.
                    endStatus = PlaylistStatus.ERROR_EXPANDING;
                }
                else
                {
                    // A cancel received before this intent was handled skips the resource work
                    // entirely.
                    if (this.cancelled)
                    {
                        // Report the cancellation, the result checks below still run
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Create a playlist expander and expand the current playlist with the specified arrays
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (this.expander != null)
                            {
                                // These four arrays must line up index by index, and none may be
                                // shorter than files.
                                final String[] files = resources.getStringArray(resIdFiles);
                                final String[] titles = resources.getStringArray(resIdTitles);
                                final String[] descriptions = resources.getStringArray(resIdDescriptions);
                                final String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                                // Copy the playlist's properties to the expander
                                this.expander.position = currentPlaylist.position;
                                this.expander.repeat = currentPlaylist.repeat;
                                this.expander.shuffle = currentPlaylist.shuffle;
                                this.expander.autoPlay = currentPlaylist.autoPlay;

                                // toPlaylist runs even after a cancel, giving a partial playlist
                                // that the cancel check below discards.
                                expandedPlaylist = this.expander.expand(files,
                                                                        titles,
                                                                        descriptions,
                                                                        trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Rechecked after the work, so a cancel that arrived during expansion still
                    // ends as CANCELLED_EXPANDING.
                    if (this.cancelled ||
                        (this.expander != null && this.expander.isCancelled()))
                    {
                        endStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    }
                    else
                    {
                        endStatus = null;

                        if (expandedPlaylist != null)
                        {
                            // The audio service receives the expanded playlist before it
                            // becomes current.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the audio service about the expansion
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Set the expanded playlist as the current playlist and broadcast it
                            Intent expandedBroadcastIntent = new Intent();

                            expandedBroadcastIntent.setAction(getPlaylistExpandedBroadcastAction());
                            expandedBroadcastIntent.addCategory(getCategory());

                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);

                            expandedBroadcastIntent.putExtra(getPlaylistIdExtra(), expandedPlaylist.id);

                            this.broadcastManager.sendBroadcast(expandedBroadcastIntent);

                            // If the playlist should now be saved, save it.
                            if (needToSave)
                            {
                                // savePlaylist moves the status on to SAVING and then to SAVED or
                                // ERROR_SAVING. After a save, the stored status is no longer
                                // EXPANDED.
                                savePlaylist(expandedPlaylist,
                                             filename);
                            }
                        }
                        else
                        {
                            // Reached when getResources gave null, since the cancelled cases are
                            // caught above.
                            endStatus = PlaylistStatus.ERROR_EXPANDING;
                        }
                    }
                }

                if (endStatus != null)
                {
                    setStatus(endStatus);
                    // Uses the id captured at the start, so it is null when there was no current
                    // playlist.
                    broadcastError(null, playlistId);
                }
            }
            else if (getSaveAction().equals(action))
            {
                // Set here so isSavingOrExpanding is true before the save begins. savePlaylist
                // reports a missing current playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // A missing or empty FILENAME extra makes savePlaylist report ERROR_SAVING.
                final String filename = intent.getStringExtra(getFilenameExtra());

                // Saves whatever the static current playlist is when the intent is handled, not
                // when it was sent.
                savePlaylist(PlaylistManager.getCurrentPlaylist(),
                             filename);
            }
            else if (getCancelAction().equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int
    onStartCommand(Intent intent,
                   int flags,
                   int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (getCancelAction().equals(action))
            {
                // onStartCommand runs on the main thread before the intent is queued. The cancel
                // therefore reaches a load or expansion already running on the worker thread,
                // instead of waiting behind it in the queue.
                this.cancelled = true;

                // Gently ask the playlist loader to quit by setting the abort flag
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.StoreState.ABORTED;
                }

                // Gently ask the playlist expander to quit by setting the abort flag
                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // stopSelf asks the system to stop the service, and onDestroy later repeats the
                // abort checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
