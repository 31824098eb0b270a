/*
 * Builds a plain-text ACTION_SEND intent whose subject is the app name and whose text is the
 * share_text string formatted with that name, wrapped in a chooser titled with the share menu
 * string.
 */
package com.obvivio.soysongaudioluna;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that shares the app.
 */
final class ShareIntents
{
    static Intent
    createShareIntent(Context context)
    {
        final String appName = context.getString(R.string.app_name);
        final Intent send = new Intent(Intent.ACTION_SEND);

        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, appName));

        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
