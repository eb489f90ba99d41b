/*
 * Holds an ordered track list with a cursor and play modes, plus three nested helpers that produce
 * or persist it. PlaylistBuilder turns a screen's parallel resource arrays into a Playlist.
 * PlaylistExpander does the same on a worker thread, but swaps each podcast entry for the audio
 * episodes parsed from its feed. PlaylistStore writes a Playlist as JSON to the app's files folder
 * and reads it back. The helpers fill the private items list directly, and every index accessor
 * returns null, -1 or false for an out-of-range index instead of throwing.
 */
package com.tordenor.garrysandhusong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a cursor (the current track) and its play modes. Screens build
 * it from their track arrays (PlaylistBuilder); the playlist managers expand podcast entries into
 * their episodes (PlaylistExpander) and keep it in a file (PlaylistStore).
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * isSameAs compares playlists by this value alone, and two null ids count as the same; the
     * builder fills it from storageKey.
     */
    public String id;
    public String title;
    /** Assets sub-folder of the ASSET items; "" is the assets root. */
    public String folder = "";
    public String info, format, location, options;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored with the rest of the list by PlaylistStore, so a reloaded playlist
     * carries its last playback state.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex, previous, advance and shuffle only ever store -1
     * or an index inside the list.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so code outside this package gets playlists from the nested builders and
     * the store.
     */
    Playlist() {
    }

    /** True when some track type is "podcast" with a non-empty file, so the list needs expanding. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array; with three types and two files, only indices 0
        // and 1 are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromToken(types[i]).isExpandable() && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to set up: kept for the callers that sync with the service. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for any index outside 0..size()-1, including the -1 of no current track, so
     * getCurrentItem needs no check of its own.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as one read from a saved file, clears the cursor to -1
        // rather than being clamped.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same logical list (same id), whatever its contents. */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /** The same urls in the same order. */
    public boolean sameContent(Playlist other) {
        // Different sizes fail at once; otherwise urls are compared index by index, and two null
        // urls count as equal.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            String url = getUrlAt(i);
            if (url == null ? other.getUrlAt(i) != null : !url.equals(other.getUrlAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays the current one. */
    public void shuffle() {
        // The current track is held by reference and found again by identity (==), so a duplicate
        // url can't pull the cursor to another copy; with no current track the cursor stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == current) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /** Moves to the previous track, from the first to the last; false when empty. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Steps back with wrap: with three tracks, index 0 or -1 becomes 3 - 1 = 2, the last, and
        // index 2 becomes 1.
        currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        return true;
    }

    /**
     * Moves to the next track. A user's skip wraps at the end; at the end of a track the repeat
     * mode decides: the same track, wrap, or stop (false) after the last one.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, either reason starts at the first track, even under ONE_TRACK.
        if (currentIndex < 0) {
            currentIndex = 0;
            return true;
        }
        if (reason == AdvanceReason.COMPLETED) {
            // ONE_TRACK leaves the index where it is and reports true, so the same track stays
            // current.
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            // With three tracks at index 2, COMPLETED under OFF returns false and the index stays
            // 2.
            if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex >= items.size() - 1) {
                return false;
            }
        }
        // MANUAL always wraps, whatever the repeat mode: index 2 of three goes to (2 + 1) % 3 = 0.
        // ALL_TRACKS under COMPLETED wraps the same way.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching, even when the cursor itself is -1.
        return index >= 0 && index == currentIndex;
    }

    public String getUrlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item whose matches() accepts the argument; AudioItem decides what
            // counts as a match.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, and with duplicate urls the first one wins.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user skipped. */
        MANUAL,
        /** The track played to its end. */
        COMPLETED
    }

    /**
     * Builds a screen's playlist from its four parallel track arrays.
     */
    public static class PlaylistBuilder {

        public String storageKey;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;

        /**
         * Kept across fromResources calls, so calling it twice appends the second set of tracks
         * after the first.
         */
        private final List<AudioItem> items = new ArrayList<>();

        // The arrays are read through the context handed to fromResources.
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the count: a shorter titles, descriptions or types array yields
            // "" for the missing entries through at(), and extra entries in those arrays are
            // ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        TrackType.fromToken(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = storageKey;
            // Null modes keep Playlist's defaults, SEQUENTIAL and OFF; the built list starts with
            // no current track.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // Copies the list of references, so later fromResources calls don't change a playlist
            // already built; the AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Guards arrays that are null or shorter than the files array; at(titles, 4) with three titles
     * gives "".
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds the expanded playlist on a playlist manager's worker thread: each podcast entry is
     * replaced by the episodes of its RSS 2.0 feed, the other entries are kept as they are; a feed
     * that can't be read fails the expansion. cancel() comes from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * Namespace that marks the itunes:summary and itunes:author tags read by parseFeed.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Used for both connecting and reading, so a feed that makes no progress for 15 seconds
         * throws and fails the expansion.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Copied as they are into the built playlist; expand() doesn't touch them.
         */
        public String info, format, location, options;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() writes it from the main thread while expand() reads it between
         * entries and parseFeed reads it between XML events.
         */
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a fresh expander moves to RUNNING; a second expand() after DONE, FAILED or
            // CANCELLED skips the loop and adds nothing.
            if (state == PlaylistStore.State.PENDING) {
                state = PlaylistStore.State.RUNNING;
            }
            // isRunning() is tested before each entry, so a cancel or a failed feed stops the walk
            // and leaves the later entries unread.
            for (int i = 0; i < files.length && isRunning(); i++) {
                TrackType type = TrackType.fromToken(at(trackTypes, i));
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                } else if (files[i] != null && files[i].length() > 0) {
                    try {
                        items.addAll(fetchFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        Log.w(TAG, "Could not read the feed " + files[i] + ": " + e);
                        // FAILED also ends the loop, and build() then returns null, so one
                        // unreadable feed loses the whole expanded list.
                        state = PlaylistStore.State.FAILED;
                    }
                }
            }
            // Moves to DONE only from RUNNING, so a cancel or failure during the loop is kept.
            if (state == PlaylistStore.State.RUNNING) {
                state = PlaylistStore.State.DONE;
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled or failed. */
        public Playlist build() {
            // An expander that was never run (PENDING) still builds: an empty playlist carrying
            // the id, title and copied fields.
            if (isCancelled() || state == PlaylistStore.State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.info = info;
            playlist.format = format;
            playlist.location = location;
            playlist.options = options;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Any status other than 200, including a redirect the connection didn't follow,
            // becomes an IOException carrying the code.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The stream closes first, then disconnect() in the finally block runs; disconnect
                // also runs when the status check throws.
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces on, getName() is the local name and getNamespace() the URI,
                    // which parseFeed uses to tell plain RSS tags from itunes ones.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    // A null encoding lets the parser take it from the XML declaration or the
                    // stream itself.
                    parser.setInput(in, null);
                    return parseFeed(parser);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Reads the channel's items; each item with an audio enclosure becomes a REMOTE item. */
        private List<AudioItem> parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            List<String> pubDates = new ArrayList<>();
            String channelTitle = "";
            String channelAuthor = "";
            // Non-null only between an item's start and end tags; summary and pubDate are reset
            // with it for each item.
            AudioItem episode = null;
            String summary = null;
            String pubDate = null;
            int event = parser.getEventType();
            // Cancellation is checked at every parse event, so a cancel stops reading mid-feed and
            // keeps the episodes found so far.
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    boolean plain = "".equals(parser.getNamespace());
                    // A new item start discards any half-read one.
                    if (plain && "item".equals(name)) {
                        episode = new AudioItem(null, null, null, TrackType.REMOTE);
                        summary = null;
                        pubDate = null;
                    } else if (episode != null && parser.getDepth() == 4) {
                        if (plain && "enclosure".equals(name)) {
                            String type = parser.getAttributeValue(null, "type");
                            // An enclosure with no type, an empty type or an audio/ type is taken;
                            // a later accepted enclosure in the same item overwrites the earlier
                            // url.
                            if (type == null || type.length() == 0 || type.startsWith("audio/")) {
                                episode.url = parser.getAttributeValue(null, "url");
                            }
                        } else if (plain && "title".equals(name)) {
                            episode.title = parser.nextText().trim();
                        } else if (plain && "description".equals(name)) {
                            // Strips markup with a plain tag pattern, so "<p>Hi <b>there</b></p>"
                            // becomes "Hi there".
                            episode.description = parser.nextText().replaceAll("<[^>]*>", "").trim();
                        } else if (plain && "pubDate".equals(name)) {
                            pubDate = parser.nextText().trim();
                        } else if (itunes && "summary".equals(name)) {
                            summary = parser.nextText().trim();
                        } else if (itunes && "author".equals(name)) {
                            episode.artist = parser.nextText().trim();
                        }
                    } else if (episode == null && parser.getDepth() == 3) {
                        if (plain && "title".equals(name)) {
                            channelTitle = parser.nextText().trim();
                        } else if (itunes && "author".equals(name)) {
                            channelAuthor = parser.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && episode != null && "item".equals(parser.getName())) {
                    // An item with no accepted enclosure url is dropped along with all its other
                    // fields.
                    if (episode.url != null && episode.url.length() > 0) {
                        if (episode.description == null || episode.description.length() == 0) {
                            // An empty description falls back to itunes:summary, then to "".
                            episode.description = summary != null ? summary : "";
                        }
                        episode.year = yearOf(pubDate);
                        episodes.add(episode);
                    }
                    episode = null;
                }
                event = parser.next();
            }
            // The channel's title and author may follow its items.
            for (AudioItem item : episodes) {
                if (item.title == null || item.title.length() == 0) {
                    // An untitled episode takes the url's last path part: a url ending in
                    // "/ep1.mp3" gives "ep1.mp3". The url can't be empty, since such items were
                    // dropped.
                    item.title = item.url.substring(item.url.lastIndexOf('/') + 1);
                }
                // An episode's own itunes:author wins; an empty one takes the channel author,
                // which may itself be "".
                if (item.artist.length() == 0) {
                    item.artist = channelAuthor;
                }
                // Every episode's album is set to the channel title.
                item.album = channelTitle;
            }
            return episodes;
        }

        /**
         * Tries three RFC 822 shapes in order: with weekday and seconds, without weekday, and
         * without seconds. Locale.US lets English day and month names parse on any device. Null or
         * a string no pattern matches gives "".
         */
        private static String yearOf(String rfc822Date) {
            if (rfc822Date != null) {
                for (String pattern : new String[] {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
                        "EEE, d MMM yyyy HH:mm Z"}) {
                    try {
                        Calendar calendar = Calendar.getInstance(Locale.US);
                        // A new SimpleDateFormat is made per attempt; a ParseException moves on to
                        // the next pattern.
                        calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(rfc822Date));
                        return String.valueOf(calendar.get(Calendar.YEAR));
                    } catch (ParseException e) {
                        // Tries the next form.
                    }
                }
            }
            return "";
        }
    }

    /**
     * Keeps a playlist as JSON, with the time it was saved, in a file of the app's files folder.
     * state is written from the main thread when a job is cancelled.
     */
    public static class PlaylistStore {

        /**
         * Shared by PlaylistStore and PlaylistExpander.
         */
        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the running job; the job itself
         * changes it only through setState, which never undoes CANCELLED.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch: read from the file by open(), set to the save time by
         * write().
         */
        public long timestamp;

        /**
         * Source for write(); the no-argument constructor serves open() and read(), which don't
         * use it.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept between open() and read(); null until open() succeeds, and null
         * again after it fails.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; a file that is not a playlist's JSON leaves the state FAILED. */
        public void open(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            File file = new File(context.getFilesDir(), fileName);
            // A missing file throws before any read; a file that exists but isn't a playlist
            // instead leaves FAILED with no exception.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            byte[] bytes;
            try (InputStream in = new FileInputStream(file)) {
                // Sized from the file length. The loop repeats read() because one call may return
                // fewer bytes, and it stops early at end of stream.
                bytes = new byte[(int) file.length()];
                int count = 0;
                while (count < bytes.length) {
                    int n = in.read(bytes, count, bytes.length - count);
                    if (n < 0) {
                        break;
                    }
                    count += n;
                }
            }
            try {
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Both keys are required: a missing or non-numeric timestamp or a missing playlist
                // object throws JSONException. The getJSONObject call only checks; its result is
                // dropped.
                timestamp = json.getLong("timestamp");
                json.getJSONObject("playlist");
            } catch (JSONException e) {
                Log.w(TAG, "Not a playlist file: " + file + ": " + e);
                json = null;
                setState(State.FAILED);
            }
        }

        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file open");
            }
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // A null fallback keeps missing keys as null, matching the null fields that
                // write() left out.
                result.id = p.optString("id", null);
                result.title = p.optString("title", null);
                result.folder = p.optString("folder", "");
                result.info = p.optString("info", null);
                result.format = p.optString("format", null);
                result.location = p.optString("location", null);
                result.options = p.optString("options", null);
                // valueOf throws IllegalArgumentException on an unknown name, caught below like
                // bad JSON.
                result.shuffleMode = ShuffleMode.valueOf(p.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(p.optString("repeatMode", RepeatMode.OFF.name()));
                result.state = AudioService.PlaybackState.valueOf(
                        p.optString("state", AudioService.PlaybackState.Stopped.name()));
                JSONArray array = p.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Each item needs url and type; one missing key fails the whole read.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", ""),
                            o.optString("description", ""), TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", "");
                    item.album = o.optString("album", "");
                    item.year = o.optString("year", "");
                    result.items.add(item);
                }
                // Goes through setCurrentIndex, so a saved index beyond the loaded items becomes
                // -1.
                result.setCurrentIndex(p.optInt("currentIndex", -1));
                setState(State.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                // Both error kinds come out as one IOException, with the state set to FAILED.
                throw new IOException("Bad playlist file: " + e, e);
            }
        }

        /** Writes the playlist and the current time through a temporary file. */
        public void write(Context context, String fileName) throws IOException {
            setState(State.RUNNING);
            try {
                JSONArray array = new JSONArray();
                // Each item stores its streamInfo's enum name under "type", which read() turns
                // back with TrackType.valueOf.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.streamInfo.name()));
                }
                // JSONObject.put drops null values, so read() finds those keys missing and
                // restores them as null or as its defaults.
                JSONObject p = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("info", playlist.info).put("format", playlist.format)
                        .put("location", playlist.location).put("options", playlist.options)
                        .put("currentIndex", playlist.currentIndex).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("state", playlist.state.name())
                        .put("items", array);
                // Stamped just before serialising, so the file and this field hold the same save
                // time.
                timestamp = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString()
                        .getBytes(StandardCharsets.UTF_8);
                File file = new File(context.getFilesDir(), fileName);
                // Writing to a ".tmp" sibling and then renaming it over the target means a failed
                // write leaves the previous file whole.
                File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                }
                // When the rename fails, the temp file is removed and the old file stays in place.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Could not write " + file);
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                // JSON errors surface as IOException like file errors, after the state is set to
                // FAILED.
                throw new IOException(e);
            }
        }

        /** A cancelled job stays cancelled. */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
