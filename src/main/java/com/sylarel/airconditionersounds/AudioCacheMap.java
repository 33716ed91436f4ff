/*
 * Keeps one CacheItem per uri key. Each setter creates and stores the entry through obtain, while
 * the readers hand back a fresh empty item for an unknown key without storing it. Only status
 * changes reach the listener. The stored form is a count followed by each item's fields in a fixed
 * order, and the parcel carries those same bytes, so write and read must change together.
 */
package com.sylarel.airconditionersounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.sylarel.airconditionersounds.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache that AudioCacheService keeps: its items by uri. It travels as a parcel to
 * AudioCacheSaver and back from AudioCacheLoader, which store it with write and read.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * One instance shared by every user, so anything set on it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are uris exactly as given. HashMap order is unspecified, so write emits the items in no
     * set order; read restores the same keys anyway.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * The listener isn't written, so a map made by read or from a parcel has none until
     * setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so setting any field of an unknown key makes hasItem true
     * for it.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        // The empty item is not stored, so a change made to it is lost.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.sylarel.airconditionersounds/files/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String key, int progress) {
        // Progress changes don't reach the listener; only setItemStatus calls it.
        obtain(key).progress = progress;
    }

    @Override
    public void setItemState(String key, int progress, CacheStatus status) {
        // Progress is stored before the status, so a listener that reads the item sees the new
        // progress.
        obtain(key).progress = progress;
        setItemStatus(key, status);
    }

    @Override
    public void setItemStatus(String key, CacheStatus status) {
        obtain(key).status = status;
        if (listener != null) {
            listener.onItemStatusChanged(key, status);
        }
    }

    @Override
    public void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String key) {
        // True for any stored entry, even one with no path yet; isCached is the test for a usable
        // file.
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        // A new item's path is "", so it counts as not cached until setItemPath gives it a path.
        return getPath(key).length() > 0;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getPath(String key) {
        String path = getItem(key).path;
        return path != null ? path : "";
    }

    @Override
    public String getItemName(String key) {
        // With an empty path the name is "" as well.
        return new File(getPath(key)).getName();
    }

    /**
     * The uri's last path segment, safe as a file name, after a hash of the whole uri so that two
     * uris with the same file name get different files.
     */
    @Override
    public String generatePath(String uri) {
        String name = AudioItem.getGuid(uri);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Writes every item; read gives the same map back.
     */
    void write(DataOutputStream out) throws IOException {
        // The count comes first so that read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null path is written as "", so after read it is "" and not null.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
            // The status is stored by name, so renaming or removing a CacheStatus constant makes
            // files written before fail in read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        // A negative count skips the loop and gives an empty map. A key that appears twice reuses
        // its entry, and the later record wins.
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            try {
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Turned into an IOException so that callers handle a single exception type for
                // bad input.
                throw new IOException("Unknown cache status", e);
            }
            item.downloaded = in.readBoolean();
        }

        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the bytes that write makes, so both forms hold the same fields. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Writing to a byte array doesn't fail in practice; the wrapper only satisfies the
            // checked exception.
            throw new IllegalStateException(e);
        }

        // Written with its length, so createByteArray reads back exactly these bytes.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                // A parcel whose bytes don't parse throws here, not with a partial map.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
