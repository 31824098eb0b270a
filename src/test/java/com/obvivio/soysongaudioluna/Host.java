package com.obvivio.soysongaudioluna;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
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
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    static void
    reset()
    {
        running.clear();
    }

    /** Runs every service the app has started, and what they start in turn. */
    static void
    runStartedServices() throws Exception
    {
        Intent intent;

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
        Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());

        if (IntentService.class.isAssignableFrom(type))
        {
            ServiceController<T> controller = Robolectric.buildService(type, intent).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);

            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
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

    static void
    idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
