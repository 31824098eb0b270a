/*
 * One check that external storage, where AudioCacheMap keeps its files, is mounted.
 */
package com.obvivio.soysongaudioluna;

import android.os.Environment;

final class CacheStorage
{
    /**
     * The cache lives on external storage, usable only while it is mounted writable.
     */
    static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
