/*
 * A broadcast receiver for audio playback whose onReceive does nothing with any intent it gets.
 */
package com.obvivio.soysongaudioluna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SoundboardIntentReceiver: Intent receiver for audio playback.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
}
