package com.sylarel.airconditionersounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Finds a track's metadata off the main thread and hands it to the callback, unless cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {

    public interface Callback {
        void onTaskDone(ShoutcastMetadata data);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata data) {
        callback.onTaskDone(data);
    }

    /**
     * What the retriever's data source tells of its title and bit rate, or empty() when its tags
     * have neither. The retriever is released.
     */
    static ShoutcastMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return ShoutcastMetadata.empty();
            }

            ShoutcastMetadata data = new ShoutcastMetadata(title);
            if (bitrate != null) {
                data.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }

            return data;
        } catch (RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
