/*
 * Drives Robolectric services and local broadcasts the way the app process would. reset clears the
 * statics that would otherwise carry over between tests; run delivers one explicit intent to its
 * service; runStartedServices keeps draining the started-service queue and the main looper until
 * nothing new is started; record and names capture local broadcasts and strip their prefix.
 */
package com.obvivio.soysongaudioluna;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for started services: a started service keeps one instance until it is
 * stopped, and an IntentService handles its intent, then is destroyed.
 */
final class Host
{
    /**
     * One controller per service class, so a repeat start of a non-IntentService reuses the live
     * instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    /**
     * A new app process: no running services, no registered receivers, no kept playlists or
     * cache maps.
     */
    static void
    reset() throws Exception
    {
        running.clear();
        // Nulling the LocalBroadcastManager singleton makes the next getInstance build one with no
        // receivers, so reset must run before record.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioService.playlist = null;
        PlaylistManager.setCurrentPlaylist(null);
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
    }

    /** Runs every service the app has started, and what they start in turn. */
    static void
    runStartedServices() throws Exception
    {
        Intent intent;

        // Idle first so work already posted to the main looper can start services before the queue
        // is read; idling after each run catches what that run started, and the loop ends only
        // once nothing is queued.
        idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            run(intent);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T
    run(Intent intent) throws Exception
    {
        // The intent must name its component, since the class is loaded from it by name.
        Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());

        if (IntentService.class.isAssignableFrom(type))
        {
            ServiceController<T> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod finds onHandleIntent only if the type itself declares it;
            // setAccessible lets the method run synchronously on the test thread.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);

            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            // Each intent gets a fresh IntentService that is destroyed after it and never stored
            // in running; the destroyed instance is returned for inspection.
            controller.destroy();

            return controller.get();
        }

        ServiceController<T> controller = (ServiceController<T>)running.get(type);

        if (controller == null)
        {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }

        controller.get().onStartCommand(intent, 0, 1);

        return controller.get();
    }

    /** Records the app's local broadcasts of these actions, each named PREFIX + name. */
    static List<Intent>
    record(String prefix, String... names)
    {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String name : names)
            filter.addAction(prefix + name);
        // CATEGORY_DEFAULT lets broadcasts carrying that category match as well; ones with no
        // category match regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        // The list fills as broadcasts are delivered on the main looper, so callers idle before
        // reading it.
        return broadcasts;
    }

    static List<String>
    names(List<Intent> broadcasts, String prefix)
    {
        List<String> names = new ArrayList<>();

        // Every recorded action starts with prefix, since record registers only such actions.
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring(prefix.length()));

        return names;
    }

    static void
    idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
