/*
 * IntentService base with a volatile destroyed flag set in onDestroy, which the cache loader and
 * saver read before they commit results.
 */
package com.obvivio.soysongaudioluna;

import android.app.IntentService;

/**
 * IntentService whose work can see that the service was destroyed while it ran, and report
 * itself cancelled.
 */
abstract class CancellableIntentService extends IntentService
{
    volatile boolean destroyed;

    CancellableIntentService(String name)
    {
        super(name);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
