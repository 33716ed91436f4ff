/*
 * Reads a remote file's embedded tags with MediaMetadataRetriever on the task's background thread,
 * handing the retriever to readTags, or to release with empty metadata returned when setDataSource
 * fails.
 */
package com.sylarel.airconditionersounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the own tags of a remote file, given its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            release(retriever);
            return ShoutcastMetadata.empty();
        }

        return readTags(retriever);
    }
}
