/*
 * Runs one download per request on the service's worker thread. It checks the target file, the
 * HTTP status and the content type, streams the body into the file, and reports each stage as a
 * broadcast built from a copy of the request. Every broadcast goes through
 * AudioCacheSaver.broadcast with an action made of PREFIX plus the stage name, so receivers get
 * the request's own extras back. A failed or cancelled download deletes the partly written file.
 */
package com.obvivio.soysongaudioluna;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, reporting DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends CancellableIntentService
{
    private static final String PREFIX = "com.obvivio.soysongaudioluna.FileDownloader.broadcast.";
    /**
     * Progress broadcasts are spaced at least this far apart, so a fast stream does not send one
     * for every 8 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;

        String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(to);

        // DOWNLOADING is sent before any check, so even a refused request first reports
        // DOWNLOADING and then ERROR.
        broadcast("DOWNLOADING", request, null);

        // An existing file is kept and reported as an error unless the OVERWRITE extra is true.
        if (file.exists() && !request.getBooleanExtra("com.obvivio.soysongaudioluna.extra.OVERWRITE", false)) {
            broadcast("ERROR", request, getString(R.string.download_file_exists, to));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("com.obvivio.soysongaudioluna.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            // Keeps the bare MIME type for matching: "audio/mpeg; charset=x" becomes "audio/mpeg",
            // and a missing header becomes the empty string.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra("com.obvivio.soysongaudioluna.extra.UNACCEPTABLE_MIME_TYPES");
            // Returns before the output file is opened, so a refused type writes nothing to disk.
            if (refused != null && refused.contains(type)) {
                broadcast("ERROR", request, getString(R.string.download_refused_type, type));
                return;
            }

            // HttpURLConnection gives -1 here when the length is unknown, and that -1 is sent
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (destroyed)
                        break;
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first buffer is always reported. After a
                    // report at time t, the next one comes with the first buffer read at t+250 ms
                    // or later.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        Intent extras = new Intent(request);
                        extras.putExtra("com.obvivio.soysongaudioluna.extra.PROGRESS_BYTES", progress);
                        extras.putExtra("com.obvivio.soysongaudioluna.extra.TOTAL_BYTES", total);
                        AudioCacheSaver.broadcast(this, PREFIX + "PROGRESS", extras);
                    }
                }
            }

            // The streams are already closed at this point, so the partial file can be deleted.
            if (destroyed) {
                file.delete();
                broadcast("CANCELLED", request, null);
            }
            else {
                broadcast("DOWNLOADED", request, null);
            }
        }
        catch (IOException e) {
            file.delete();
            broadcast("ERROR", request, e.toString());
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String action, Intent request, String errorMessage)
    {
        Intent extras = new Intent(request);
        if (errorMessage != null)
            extras.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        AudioCacheSaver.broadcast(this, PREFIX + action, extras);
    }
}
