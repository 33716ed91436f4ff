package com.sylarel.airconditionersounds;

/**
 * What a SHOUTcast status page, or a file's own tags, tell of a track.
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    ShoutcastMetadata(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one instance that stands for no metadata. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
