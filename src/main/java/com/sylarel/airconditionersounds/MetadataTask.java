/*
 * Fetches a SHOUTcast server's one-line status page on the task's background thread and turns it
 * into ShoutcastMetadata, falling back to ShoutcastMetadata.empty() on an HTTP, network or parse
 * failure. doInBackground builds the status URL from the stream uri and collects the body; the
 * static parse does the splitting without needing a connection.
 */
package com.sylarel.airconditionersounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html at the stream's host and port, whose body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // The server sends its status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // Stops on cancel or once 65536 bytes are held; the size is checked after each
                // read, so the read that finds the cap reached is dropped unwritten.
                while (!isCancelled() && (count = in.read(buffer)) != -1 && bytes.size() < 65536) {
                    bytes.write(buffer, 0, count);
                }
            }

            return parse(new String(bytes.toByteArray(), "UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The fields of a status page; the song title may itself hold commas.
     */
    static ShoutcastMetadata parse(String page) {
        // Tags are stripped and the split limit of 7 keeps commas in the title:
        // "<body>3,1,9,100,5,128,A, B</body>" gives the title "A, B". A non-number in the first
        // six fields throws NumberFormatException, which doInBackground turns into empty metadata.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }

        ShoutcastMetadata data = new ShoutcastMetadata(fields[6].trim());
        data.currentListeners = Integer.parseInt(fields[0].trim());
        data.online = Integer.parseInt(fields[1].trim());
        data.peakListeners = Integer.parseInt(fields[2].trim());
        data.maxListeners = Integer.parseInt(fields[3].trim());
        data.uniqueListeners = Integer.parseInt(fields[4].trim());
        data.bitrate = Integer.parseInt(fields[5].trim());
        return data;
    }
}
