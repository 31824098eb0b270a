/*
 * execute(path) deletes that file in doInBackground, and onPostExecute hands the boolean result to
 * the constructor's Callback on the main thread.
 */
package com.obvivio.soysongaudioluna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the outcome on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface Callback
    {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used, and false means nothing was deleted, as with a missing
        // file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
