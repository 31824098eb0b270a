/*
 * Finishes the activity when the Up (home) item is chosen and returns true, and other items return
 * false so the caller can handle them.
 */
package com.obvivio.soysongaudioluna;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items that every activity shares.
 */
final class MenuHelper
{
    static boolean
    handleItemSelected(Activity activity,
                       MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            activity.finish();

            return true;
        }

        return false;
    }
}
