package com.sylarel.airconditionersounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One sound of a playlist. Its uri is a path inside the app's assets, or an http or https uri of
 * a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * A track's kind, as the track types array names it: "file" or "stream".
     */
    public enum TrackType {
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            return name != null && "stream".equalsIgnoreCase(name.trim()) ? STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    private boolean isRemote() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /** A remote file that can be saved, not a live stream. */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    /** A path inside the app's assets: a uri with no scheme. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /**
     * The uri's identity: the uri without its query and fragment.
     */
    public static String getGuid(String uri) {
        return uri == null ? "" : uri.replaceAll("[?#].*$", "");
    }

    /**
     * True when both are null, or both stand for the same uri.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }

        return getGuid(a.uri).equalsIgnoreCase(getGuid(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AudioItem)) {
            return false;
        }

        AudioItem item = (AudioItem) other;
        return ObjectUtils.areEqual(uri, item.uri)
                && ObjectUtils.areEqual(title, item.title)
                && ObjectUtils.areEqual(description, item.description)
                && ObjectUtils.areEqual(artist, item.artist)
                && ObjectUtils.areEqual(album, item.album)
                && ObjectUtils.areEqual(year, item.year)
                && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.trackType = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
