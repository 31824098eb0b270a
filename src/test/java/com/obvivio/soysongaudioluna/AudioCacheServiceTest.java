/*
 * Exercises AudioCacheService end to end against a local HTTP server. Each test sends command
 * intents through Host, which runs the service and whatever it starts, then checks the local
 * broadcasts recorded under PREFIX, the cached files and the item registry. The server answers
 * .html paths with an HTML page and every other path with SOUND as audio/mpeg, so one case
 * downloads and one is refused. Setup resets Host before recording, since the reset discards the
 * broadcast manager the recorder registers with.
 */
package com.obvivio.soysongaudioluna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Body served for every non-HTML path; the first test compares the cached file with it byte
     * for byte.
     */
    private static final byte[] SOUND = {'I', 'D', '3', 1, 2, 3, 4, 5};
    /**
     * Common start of the cache service's broadcast actions; actions() strips it so tests compare
     * short names such as DOWNLOADED.
     */
    private static final String PREFIX = "com.obvivio.soysongaudioluna.AudioCache.broadcast.";

    private List<Intent> broadcasts;
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void start() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads the real one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : SOUND;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        broadcasts = Host.record(PREFIX, "DOWNLOADED", "DOWNLOADING", "DELETED", "LOADED", "SAVED", "ERROR", "ALREADY_IN_CACHE");
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action)
    {
        return new Intent("com.obvivio.soysongaudioluna.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void run(Intent intent) throws Exception
    {
        // Host.run delivers the intent, then runStartedServices handles anything that delivery
        // started, so broadcasts and files are in place when this returns.
        service = Host.run(intent);
        Host.runStartedServices();
    }

    private void download(String uri) throws Exception
    {
        run(command("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    }

    private List<String> actions()
    {
        return Host.names(broadcasts, PREFIX);
    }

    private Intent last()
    {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadCachesTheServedFileOnceAndDeleteRemovesIt() throws Exception
    {
        String uri = url("/sounds/bell.mp3");

        // The autoplay extras hand the service a PendingIntent to fire; the assertion below
        // expects it as the first broadcast the application sent.
        run(command("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
            .putExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY", true)
            .putExtra("com.obvivio.soysongaudioluna.extra.AUTOPLAY_INTENT",
                      PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("DOWNLOADED", actions().get(actions().size() - 1));
        assertTrue(actions().contains("DOWNLOADING"));
        String path = service.getItemPath(uri);
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // Once the download has ended, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // onBind must return a ServiceBinder (the cast is unchecked), and the bound instance must
        // answer the same queries as the started one.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
        assertTrue(bound.isCached(uri));
        assertEquals(path, bound.getItemPath(uri));
        assertEquals("bell.mp3", bound.getItemName(uri));

        // A second download of a cached URI ends with ALREADY_IN_CACHE as the last broadcast.
        download(uri);
        assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        run(command("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // DELETED arrives after run returns, so poll up to 500 times at 10 ms, about five seconds,
        // idling the main looper each round so queued broadcasts are delivered.
        for (int i = 0; i < 500 && !actions().contains("DELETED"); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertEquals("DELETED", actions().get(actions().size() - 1));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));

        // Even with external storage unmounted, the service must end up out of the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download(uri);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedWithAMessage() throws Exception
    {
        String uri = url("/page.html");

        download(uri);
        assertEquals("ERROR", actions().get(actions().size() - 1));
        // The refusal message must name the content type the server sent, and no file may remain
        // at the item's path.
        assertTrue(last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackIntoTheRegistry() throws Exception
    {
        String uri = url("/a.mp3");

        download(uri);
        // SAVE_CACHE writes the registry to the named file in the app's private files directory.
        run(command("SAVE_CACHE").putExtra("com.obvivio.soysongaudioluna.extra.FILENAME", "songs.cache"));
        assertEquals("SAVED", actions().get(actions().size() - 1));
        assertTrue(app.getFileStreamPath("songs.cache").exists());

        // Dropping the in-memory map under that name means the map checked below can only have
        // come from the saved file.
        AudioCacheService.registerCacheMap("songs.cache", null);
        run(command("LOAD_CACHE").putExtra("com.obvivio.soysongaudioluna.extra.FILENAME", "songs.cache"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("songs.cache");
        assertTrue(loaded.isCached(uri));
        assertEquals(service.getItemPath(uri), loaded.getPath(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        String uri = url("/b.mp3");

        // Starts a service instance so that the calls below can be made on it directly.
        service = Host.run(command("LOAD_CACHE"));
        service.switchCacheFile("first.cache", false);
        // The download is only queued here and runs in runStartedServices, after the switch to
        // second.cache, so the test checks that the item lands in the map that was current when it
        // was requested, not the current one.
        service.download(uri, false, false, null);
        service.switchCacheFile("second.cache", false);
        Host.runStartedServices();

        AudioCacheMap first = AudioCacheService.getCacheMap("first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertTrue(app.getFileStreamPath("first.cache").exists());
        assertFalse(service.containsItem(uri));
        assertTrue(actions().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void overflowDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // A map of at most two items whose listener records each eviction as the URI plus whether
        // its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + (done ? " deleted" : " kept")));
        File dir = app.getFilesDir();
        for (String name : new String[] {"a", "b", "c"}) {
            File file = new File(dir, name);
            file.createNewFile();
            map.setPath(name, file.getPath());
            map.setCached(name, true);
            // Trace: a and b are stored, then touching a through isCached makes b the least
            // recently used, so storing c evicts b and deletes its file, leaving exactly [b
            // deleted].
            if (name.equals("b"))
                map.isCached("a");
        }
        assertEquals(List.of("b deleted"), deleted);
        assertFalse(map.contains("b"));
        assertFalse(new File(dir, "b").exists());
        assertTrue(map.contains("a") && map.contains("c"));
    }
}
