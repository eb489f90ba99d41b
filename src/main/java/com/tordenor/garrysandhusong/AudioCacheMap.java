/*
 * Keeps one cache entry per source uri, holding its saved flag, state, target path and progress,
 * behind synchronized methods. Status changes are reported to an optional listener. The entries
 * convert to JSON for the file that AudioCacheSaver writes and AudioCacheLoader reads, and to a
 * Parcel for passing in intents. Both forms carry the same four fields per uri, and neither
 * carries the listener.
 */
package com.tordenor.garrysandhusong;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the track's uri. It is parceled to the saver and back from
 * the loader; the listener is not parceled.
 */
public class AudioCacheMap implements CacheServiceHandle, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores a blank entry for an unknown uri. So the setters that use it add entries,
     * while setProgress and setSaved only change entries that already exist.
     */
    private synchronized CacheItem obtain(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String from) {
        return items.containsKey(from);
    }

    @Override
    public synchronized boolean isCached(String from) {
        CacheItem item = items.get(from);
        return item != null && item.saved;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // An unknown uri gets CacheItem.empty() rather than null, and that item is not stored in
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.tordenor.garrysandhusong/files/audio-cache";
    }

    @Override
    public synchronized String getTargetPath(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.targetPath : "";
    }

    @Override
    public String getTempPath(String from) {
        String target = getTargetPath(from);
        // A target of .../ab12.mp3 gives .../ab12.mp3.part; an entry with no target, or no entry,
        // gives "".
        return target.length() > 0 ? target + ".part" : "";
    }

    /** A file name made of the uri's hash, with the extension of the uri's last path segment. */
    @Override
    public String createTargetPath(String from) {
        // For a uri ending in /song.mp3 the extension is .mp3; a last segment without a dot, or no
        // path segment, gives no extension. A negative hash prints as eight hex digits.
        String name = Uri.parse(from).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return getCachePath() + "/" + Integer.toHexString(from.hashCode()) + extension;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String from, int progress) {
        CacheItem item = items.get(from);
        if (item != null) item.progress = progress;
    }

    @Override
    public void setProgressStatus(String from, int progress, CacheItem.CacheState status) {
        obtain(from).progress = progress;
        setStatus(from, status);
    }

    @Override
    public void setStatus(String from, CacheItem.CacheState status) {
        obtain(from).status = status;
        // The listener is read once into a local so it cannot become null between the check and
        // the call. It runs without the map's lock, since this method is not synchronized.
        CacheListener listener = this.listener;
        if (listener != null) listener.onStatusChanged(from, status);
    }

    @Override
    public void setTargetPath(String from, String to) {
        obtain(from).targetPath = to;
    }

    @Override
    public synchronized void setSaved(String from, boolean saved) {
        CacheItem item = items.get(from);
        if (item != null) item.saved = saved;
    }

    /**
     * Each uri maps to an object with saved, status (the enum name), targetPath and progress, the
     * exact keys fromJson reads back.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("saved", item.saved);
            value.put("status", item.status.name());
            value.put("targetPath", item.targetPath);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        return json;
    }

    /**
     * A missing key or wrong type throws JSONException, and an unknown status name throws
     * IllegalArgumentException from valueOf.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String from = keys.next();
            JSONObject value = json.getJSONObject(from);
            CacheItem item = map.obtain(from);
            item.saved = value.getBoolean("saved");
            item.status = CacheItem.CacheState.valueOf(value.getString("status"));
            item.targetPath = value.getString("targetPath");
            item.progress = value.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count comes first, and each entry's values follow in a fixed order that
        // createFromParcel must read in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.saved ? 1 : 0);
            out.writeString(item.status.name());
            out.writeString(item.targetPath);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads, for each of the counted entries, the key, the saved flag (non-zero means
            // true), the status name, the target path and the progress. The new map starts with no
            // listener.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.obtain(in.readString());
                item.saved = in.readInt() != 0;
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.targetPath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
