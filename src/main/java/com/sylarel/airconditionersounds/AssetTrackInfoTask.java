/*
 * Reads the tags of one asset in the background from files[0] alone. If the retriever can't open
 * the descriptor's byte range, it is released and an empty result comes back; otherwise readTags
 * builds the result. The descriptor is closed in every case.
 */
package com.sylarel.airconditionersounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's own tags, given its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length pick the asset's own bytes out of a descriptor that can
                // span more than that asset.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (RuntimeException e) {
                release(retriever);
                return ShoutcastMetadata.empty();
            }

            return readTags(retriever);
        } finally {
            try {
                // Closing runs in finally, so the descriptor is closed after a failed open, after
                // readTags, and when readTags throws.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
