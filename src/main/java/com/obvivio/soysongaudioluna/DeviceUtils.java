/*
 * Reads screen facts from a Context's resources: whether the size class is large or bigger, and
 * the display width in pixels.
 */
package com.obvivio.soysongaudioluna;

import android.content.Context;
import android.content.res.Configuration;

final class DeviceUtils
{
    static boolean
    isLargeScreen(Context context)
    {
        // The mask keeps only the size bits, and XLARGE sorts above LARGE, so it also counts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
               Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int
    getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
