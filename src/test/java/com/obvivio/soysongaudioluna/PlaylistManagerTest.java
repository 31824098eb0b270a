/*
 * Drives PlaylistManager through Host and checks both the local broadcasts it sends and the status
 * it persists, read back with readStatus. The cases cover a first launch that expands and saves
 * followed by a launch that loads, load failures for missing, unreadable and stale files, errors
 * from expanding with no playlist and saving with an empty name, cancellation, and the status
 * helper predicates. Host.reset runs before recording, so each test gets a fresh broadcast manager
 * and no kept playlist.
 */
package com.obvivio.soysongaudioluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PREFIX = PlaylistManager.getBroadcastPrefix();

    private List<Intent> broadcasts;
    private Application app;

    @Before
    public void listen() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        broadcasts = Host.record(PREFIX, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR", "PLAYLIST_EXPANDED");
    }

    private List<String> actions()
    {
        return Host.names(broadcasts, PREFIX);
    }

    private PlaylistStatus status()
    {
        return PlaylistManager.readStatus(app);
    }

    private void handle(Intent intent) throws Exception
    {
        // Idling after the run delivers the broadcasts it sent, so actions() sees them.
        Host.run(intent);
        Host.idle();
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoads() throws Exception
    {
        Robolectric.setupActivity(Dashboard.class);
        // Lets the work queued by the launch run to the end.
        Host.runStartedServices();

        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("High Tone", expanded.tracks.get(1).title);

        broadcasts.clear();
        // Clearing the in-memory playlist makes the second launch read the file saved above
        // instead of reusing the expanded object.
        PlaylistManager.setCurrentPlaylist(null);
        Robolectric.setupActivity(Dashboard.class);
        Host.runStartedServices();

        assertEquals(List.of("PLAYLIST_LOADED"), actions());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.tracks.size());
        assertEquals(expanded.tracks.get(0).file, loaded.tracks.get(0).file);
        // The loaded playlist is also handed to AudioService as the same object.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingUnreadableAndStaleFiles() throws Exception
    {
        handle(PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        try (FileOutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            // A file that exists but cannot be read as a playlist, so loading ends in
            // ERROR_LOADING rather than NOT_FOUND.
            out.write(new byte[] {0, 10, 'p', 'l', 'a', 'y', 'l', 'i', 's', 't', '/', '1', 0});
        }
        handle(PlaylistManager.createLoadIntent(app, "broken.playlist"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Playlist playlist = new Playlist("id", "name");
        new Playlist.PlaylistLoader(playlist).save(app, "old.playlist");
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old.playlist"), "rw")) {
            file.seek(12);  // past the format name: the saved time
            // Back-dates the saved time by 25 hours: 25 × 3600 × 1000 = 90,000,000 ms.
            file.writeLong(System.currentTimeMillis() - 25 * 3600 * 1000L);
        }
        Intent load = PlaylistManager.createLoadIntent(app, "old.playlist");
        // Without the max-age extra the manager uses its own limit, which the test expects a
        // 25-hour-old file to exceed.
        load.removeExtra("com.obvivio.soysongaudioluna.PlaylistManager.extra.MAX_AGE_MILLISECS");
        handle(load);
        assertEquals(PlaylistStatus.STALE, status());

        // All three failures share PLAYLIST_NOT_LOADED; the STATUS extra tells them apart.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(2).getStringExtra("com.obvivio.soysongaudioluna.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameAreErrors() throws Exception
    {
        handle(PlaylistManager.createExpandIntent(app, R.array.sound_files, R.array.sound_titles,
                                                  R.array.sound_descriptions, R.array.sound_track_types, "x", true));
        // Reset left no current playlist, so the expand request fails.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        PlaylistManager.setCurrentPlaylist(new Playlist("id", "name"));
        Intent save = new Intent(PlaylistManager.getActionPrefix() + "action.SAVE", null, app,
                                 PlaylistManager.class);
        // An empty filename is enough to make the save fail.
        save.putExtra(PlaylistManager.getFilenameExtra(), "");
        handle(save);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(List.of("ERROR", "ERROR"), actions());
    }

    @Test
    public void loadAfterCancelEndsCancelled()
    {
        // Built directly instead of through Host.run, so the cancel and the load reach one
        // instance; the cancel must make the later load end as CANCELLED_LOADING with an ERROR
        // broadcast, not as NOT_FOUND.
        PlaylistManager manager =
            Robolectric.buildService(PlaylistManager.class).create().get();

        manager.onStartCommand(new Intent(PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "missing.playlist"));
        Host.idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(List.of("ERROR"), actions());
    }

    @Test
    public void helpersReadThePersistedStatus()
    {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Writing STATUS by constant name into the manager's preferences sets the status the
        // helpers read; commit writes synchronously, so the reads below see it.
        app.getSharedPreferences("com.obvivio.soysongaudioluna.Audioplayer_1578669218_b12bbe2e08.PlaylistManager", Context.MODE_PRIVATE)
           .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences("com.obvivio.soysongaudioluna.Audioplayer_1578669218_b12bbe2e08.PlaylistManager", Context.MODE_PRIVATE)
           .edit().putString("STATUS", "SAVING").commit();
        // SAVING counts only for isSavingOrExpanding.
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
