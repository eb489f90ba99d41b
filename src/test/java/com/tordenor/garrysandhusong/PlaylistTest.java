/*
 * Checks the Playlist model's rules under Robolectric: wrapping of advance and previous, shuffle
 * keeping the current item, which track arrays count as expandable, an AudioItem parcel round
 * trip, feed expansion against a local content server, a cancelled expander and a store that fails
 * on a malformed file. Most tests build playlists with list, which runs a PlaylistExpander over
 * remote URLs.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model's rules that the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each URL doubles as the item's title and description, and every item is typed remote.
     */
    private Playlist list(String key, String... urls) {
        String[] types = new String[urls.length];
        java.util.Arrays.fill(types, "remote");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(key, null);
        return expander.expand(urls, urls, urls, types).build();
    }

    /** The end-of-track cases go through AudioService in its tests. */
    @Test
    public void skipAndPreviousWrapAtTheEnds() {
        Playlist p = list("k", "a", "b", "c");
        // On a freshly built list a manual advance lands on index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // From the last index 2, advance wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // An index out of range leaves the current index at -1, and previous from there goes to
        // the last item.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        Playlist empty = list("e");
        // On an empty list both moves report false.
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL) || empty.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = list("k", "a", "b", "c", "d", "e", "f", "g", "h");
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        Playlist before = list("k", "a", "b", "c", "d", "e", "f", "g", "h");
        boolean moved = false;
        // The current item must stay the same object after every shuffle, and at least one of the
        // twenty shuffles of eight items must change the order.
        for (int i = 0; i < 20; i++) {
            p.shuffle();
            assertSame(current, p.getCurrentItem());
            moved |= !p.sameContent(before);
        }
        assertTrue(moved);
        // Shuffling neither drops nor adds items: the size stays 8 and each original URL is still
        // found.
        assertEquals(8, p.size());
        for (int i = 0; i < 8; i++) {
            assertTrue(p.indexOf(before.getUrlAt(i)) >= 0);
        }
    }

    @Test
    public void onlyArraysWithAPodcastFeedAreExpandable() {
        // The first family's arrays have no podcast feed entry and are not expandable; the second
        // family's are.
        assertFalse(Playlist.isExpandable(context, R.array.Audio318630_track_types, R.array.Audio318630_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio318752_track_types, R.array.Audio318752_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = list("k", "http://h/a.mp3").getItem(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2026";
        item.description = "Text";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertNotSame(item, copy);
        assertEquals("http://h/a.mp3", copy.url);
        // The title equals the URL because list uses the URLs as titles.
        assertEquals("http://h/a.mp3", copy.title);
        assertEquals("Text", copy.description);
        assertEquals("Artist|Album|2026", copy.artist + "|" + copy.album + "|" + copy.year);
        assertEquals(TrackType.REMOTE, copy.streamInfo);
    }

    @Test
    public void feedItemsTakeTheirFallbacksAndOnlyAudioEnclosures() throws Exception {
        File root = new File(context.getCacheDir(), "feeds");
        // mkdirs returns true only if the directory was just created, so a leftover directory
        // fails the test.
        assertTrue(root.mkdirs());
        String feed = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<image><title>Logo</title></image>"
                + "<item><enclosure url=\"http://h/a/first.mp3\"/><itunes:summary>Summary</itunes:summary>"
                + "<itunes:author>Guest</itunes:author><pubDate>someday</pubDate></item>"
                + "<item><title>Video</title><enclosure url=\"http://h/v.mp4\" type=\"video/mp4\"/></item>"
                + "<item><title>No enclosure</title></item>"
                + "<title>Show</title><itunes:author>Host</itunes:author>"
                + "<item><title>Last</title><enclosure url=\"http://h/last.mp3\" type=\"audio/mpeg\"/>"
                + "<pubDate>Tue, 1 Jan 2019 10:00:00 GMT</pubDate></item>"
                + "</channel></rss>";
        try (FileOutputStream out = new FileOutputStream(new File(root, "feed.xml"))) {
            out.write(feed.getBytes(StandardCharsets.UTF_8));
        }
        // Uses the retrying start of PlaylistManagerTest; the finally block stops the server even
        // if expansion throws.
        ContentServer server = PlaylistManagerTest.startServer(root);
        Playlist p;
        try {
            String[] files = {"http://127.0.0.1:8765/feed.xml", "tone1.wav"};
            p = new Playlist.PlaylistExpander("id", "Title").expand(files, new String[] {"", "Tone"},
                    new String[] {"", ""}, new String[] {"podcast", "asset"}).build();
        } finally {
            server.stop();
        }

        // Three items: the untyped first enclosure and the audio/mpeg one are kept, the video/mp4
        // enclosure and the item with no enclosure are dropped, and the asset follows the feed's
        // items.
        assertEquals(3, p.size());
        AudioItem first = p.getItem(0);
        // With no item title the title falls back to the enclosure's file name; the description
        // comes from itunes:summary, the artist from the item's own author, the album from the
        // channel title even though it appears after the item, and an unreadable pubDate leaves
        // the year empty.
        assertEquals("first.mp3|Summary|Guest|Show|", first.title + "|" + first.description + "|" + first.artist
                + "|" + first.album + "|" + first.year);
        AudioItem last = p.getItem(1);
        // An item without its own author takes the channel's author, and its year is read from its
        // pubDate.
        assertEquals("Last|Host|Show|2019", last.title + "|" + last.artist + "|" + last.album + "|" + last.year);
        assertEquals("tone1.wav", p.getUrlAt(2));
        assertEquals("Title", p.title);
    }

    @Test
    public void aCancelledExpansionBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        // An expander starts pending until it is cancelled or has expanded.
        assertTrue(expander.isPending());
        expander.cancel();
        String[] one = {"tone1.wav"};
        // After cancel, expand still returns something to call build on, but build yields null.
        assertNull(expander.expand(one, one, one, new String[] {"asset"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsTheStore() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            // A truncated JSON text stands for a file that is not a playlist.
            out.write("{\"playlist\":".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(context, "bad.json");
        // open returns without throwing; the failure is reported through hasFailed.
        assertTrue(store.hasFailed());
    }
}
