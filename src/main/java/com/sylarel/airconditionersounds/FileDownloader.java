/*
 * Runs HTTP downloads on the IntentService worker thread, one intent after another, while CANCEL
 * requests are caught in onStartCommand on the main thread so they can reach a download already in
 * progress. The two threads share only cancelledUris: onStartCommand adds a uri, the copy loop
 * polls it between reads, and each new download of that uri clears it first. A download streams
 * into path + ".part" and is renamed onto the target only when complete, and each outcome goes out
 * through broadcast or broadcastDownloaded, which build their intents with create.
 */
package com.sylarel.airconditionersounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, ERROR or CANCELLED, each with FROM_URI and TO_PATH. A response whose type is in
 * UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action with FROM_URI stops that download.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.sylarel.airconditionersounds.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.sylarel.airconditionersounds.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "com.sylarel.airconditionersounds.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.sylarel.airconditionersounds.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.sylarel.airconditionersounds.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.sylarel.airconditionersounds.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.sylarel.airconditionersounds.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sylarel.airconditionersounds.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.sylarel.airconditionersounds.extra.ERROR_MESSAGE";

    /** Uris whose download is to stop; CANCEL adds them on the main thread. */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here, not in onHandleIntent, because the worker thread is busy with
        // the download being cancelled and would reach the CANCEL intent only after that download
        // ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }

        // The CANCEL intent still goes through super, so it is queued; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        if (uri == null || path == null) {
            broadcast("ERROR", uri, path, "Nothing to download");
            return;
        }

        // Drops any cancel recorded earlier for this uri, so a CANCEL that arrived while another
        // download ran does not stop this one.
        cancelledUris.remove(uri);
        File file = new File(path);
        // Without OVERWRITE an existing target counts as done: DOWNLOADED is sent with no
        // DOWNLOADING before it.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastDownloaded(intent, uri, path);
            return;
        }

        broadcast("DOWNLOADING", uri, path, null);
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Keeps only the media type, lower-cased, so it matches list entries written in
                // lower case: "Audio/MPEG; charset=x" becomes "audio/mpeg".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + " for " + uri);
                }
            }

            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // Polls the cancel set before each read of up to 8192 bytes, so a cancel takes
                // effect between reads; when the read returns -1 first, cancelled stays false.
                while (!(cancelled = cancelledUris.contains(uri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", uri, path, null);
            } else if (partFile.renameTo(file)) {
                broadcastDownloaded(intent, uri, path);
            } else {
                throw new IOException("Can't write " + path);
            }
        } catch (IOException e) {
            // A non-200 code, a rejected type, a failed rename or a read error all end here: the
            // partial file is removed and ERROR carries the exception's message.
            partFile.delete();
            broadcast("ERROR", uri, path, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(Intent request, String uri, String path) {
        Intent broadcast = create("DOWNLOADED", uri, path);
        // The request's AUTOPLAY flag is passed on to the DOWNLOADED broadcast, false when the
        // request had none.
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(broadcast);
    }

    private void broadcast(String what, String uri, String path, String message) {
        Intent broadcast = create(what, uri, path);
        if (message != null) {
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        }

        sendBroadcast(broadcast);
    }

    private Intent create(String what, String uri, String path) {
        // The action is BROADCAST plus the outcome, e.g. BROADCAST + "ERROR"; uri and path are put
        // even when null, as in the missing-extras case.
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        return broadcast;
    }
}
