/*
 * Handles download requests in arrival order on one IntentService worker thread. Each request
 * checks the target, opens an HTTP connection, rejects non-2xx codes and refused content types,
 * streams the body into TO_PATH plus .part, and then renames that file into place. Every outcome
 * is a local broadcast built by reply, which echoes the URI, the target and the cache filename so
 * receivers can match it to the request. Destroying the service sets cancelled, which the copy
 * loop checks once per block.
 */
package com.quavebex.koplorel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, ERROR or CANCELLED as local broadcasts. The bytes go to a partial file that takes the
 * final name only once complete, so a failed or cancelled download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.quavebex.koplorel.extra.";
    private static final String BROADCAST = "com.quavebex.koplorel.FileDownloader.broadcast.";

    /**
     * Written in onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // A download still running stops at its next block and replies CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * AUDIO_CACHE_FILENAME is only passed through; this class never reads it.
     */
    private Intent reply(Intent request, String action) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an existing target becomes ERROR, and the catch then deletes any
            // .part file at this path.
            if (target.exists() && ! request.getBooleanExtra(EXTRA + "OVERWRITE", false))
                throw new IOException("File exists: " + toPath);

            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // getResponseCode sends the request. Example: a 404 replies ERROR with ERROR_MESSAGE
            // "java.io.IOException: HTTP 404".
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type before any ';' is compared, so "Audio/MPEG;
            // charset=x" is checked as audio/mpeg and list entries must be lowercase. A missing
            // Content-Type passes.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type: " + type);

            send(reply(request, "DOWNLOADING"));

            // -1 when the server sends no length; then progress never equals total, and reports
            // come only from the timer.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked after a read and before its write, so a cancel discards the block
                    // just read.
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first block always reports. After that there
                    // is at most one PROGRESS per 250 ms, plus one when the last byte of a known
                    // length arrives.
                    if (now - lastReport >= 250 || progress == total) {
                        lastReport = now;
                        send(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }

            // Both streams are closed by this point, so the partial file can be deleted.
            if (cancelled) {
                part.delete();
                send(reply(request, "CANCELLED"));
                return;
            }
            if (! part.renameTo(target)) throw new IOException("Unable to write " + toPath);

            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            send(reply(request, "DOWNLOADED")
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
        } catch (IOException e) {
            // A malformed URI also lands here, since MalformedURLException is an IOException.
            part.delete();
            send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
