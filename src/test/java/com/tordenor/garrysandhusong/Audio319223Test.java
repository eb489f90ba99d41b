/*
 * Drives the fourth screen, whose list is two fixed rows plus episodes expanded from a podcast
 * feed served by the local content server. It also checks playback, sharing, ringtones and the
 * live row's stream status. setUp serves the default content before opening, so the first open can
 * fetch the feed. managerRuns records which playlist-manager jobs ran: LOAD then EXPAND on a first
 * open, and LOAD then SAVE once a saved list exists. Tests that change what is served call serve()
 * with another folder before the screen acts.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The fourth screen driven as a user does: its list expands from the stand-in's podcast feed
 * through its playlist manager, with the real AudioService and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319223Test extends ScreenTestBase<Audio319223> {

    /**
     * The local server's root. Episode URLs in the feed and in the assertions are built on it.
     */
    private static final String BASE = "http://127.0.0.1:8765/";
    /**
     * Rows after expansion: the two fixed rows, then the feed's two episodes.
     */
    private static final String[] EXPANDED = {"Song 1", "Live radio", "Episode 1", "Episode 2"};

    public Audio319223Test() {
        super(Audio319223.class);
    }

    @Before
    public void setUp() throws Exception {
        // Serving must come before opening, since the first open fetches and expands the feed.
        serve(CONTENT);
        open();
    }

    // ---- jobs

    @Test
    public void firstOpenExpandsTheFeedAndSavesTheList() {
        assertEquals("Songs 4", activity.getTitle().toString());
        assertEquals(Arrays.asList(EXPANDED), rows());
        assertEquals("The first episode.", line(2, android.R.id.text2));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerRuns);
        // A non-empty list file in the app's files folder shows the expanded list was written out.
        assertTrue(new File(app.getFilesDir(), "Audio319223_playlist.json").length() > 0);
    }

    @Test
    public void secondOpenLoadsTheSavedList() throws Exception {
        // The screen is destroyed and the looper idled, so pending work from the first open
        // finishes before the reopen.
        controller.pause().stop().destroy();
        idle();
        // With the feed gone, only the saved file can still hold its episodes.
        server.stop();
        open();
        // Equal rows and no EXPAND run show the list came from the saved file, not from the feed.
        assertEquals(Arrays.asList(EXPANDED), rows());
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerRuns);
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        // A fresh folder replaces CONTENT with only the feed changed.
        File content = folder.newFolder("content");
        String feed = new String(Files.readAllBytes(new File(CONTENT, "podcast.xml").toPath()), "UTF-8");
        // With (?s) the dot also matches newlines, so the greedy match runs from the first item to
        // the last closing tag. Every episode is replaced by a single Episode 3.
        Files.write(new File(content, "podcast.xml").toPath(),
                feed.replaceAll("(?s)<item>.*</item>", "<item><title>Episode 3</title>"
                        + "<enclosure url=\"" + BASE + "audio/episode3.mp3\"/></item>").getBytes("UTF-8"));
        // Serving the new folder before refresh is what lets the refresh see the changed feed.
        serve(content);

        option(R.id.refresh);
        // Refresh keeps the two fixed rows and swaps the old episodes for the new one.
        assertEquals(Arrays.asList("Song 1", "Live radio", "Episode 3"), rows());
    }

    @Test
    public void tapPlaysAndControlsActOnTheService() {
        // Row 2 is the first episode.
        tap(2);
        assertTrue(service.isPlaying());
        assertEquals(BASE + "audio/episode1.mp3", service.getCurrentItem().url);
        assertEquals("Episode 1", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // After next, the service's title is checked; after prev, the screen's label, so both
        // sides follow track changes.
        click(R.id.next);
        assertEquals("Episode 2", service.getTitle());
        click(R.id.prev);
        assertEquals("Episode 1", text(R.id.track_title));

        // Two seconds of play put the bar at 1000 ms or more before the step.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        int position = seekBar.getProgress();
        assertTrue(position >= 1000);
        // The step moves playback forward from the bar's current progress.
        stepOn(seekBar);
        // The seek lands a twentieth of 30 s on; Robolectric's player clock may move a few ms.
        assertEquals(position + DURATION / 20, service.getPosition(), 100);
        // Both indicators act on the service, and the repeat click reports its new mode in a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveItemShowsTheStreamStatusEachTime() throws Exception {
        String status = String.join(System.lineSeparator(), "Stream is online", "Listeners: 1 (5 unique)",
                "Peak listeners: 7", "Max listeners: 100", "Bitrate: 128 kbps");
        assertEquals(status, trackInfo(1)[1]);
        // Asking twice gives the same status both times, so a good page does not stop later
        // fetches.
        assertEquals(status, trackInfo(1)[1]);
    }

    @Test
    public void share() {
        pick(2, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // An episode's share text adds details in parentheses between its title and its URL.
        assertEquals("Listening to Episode 1 (Stand-in Host, Stand-in Podcast, 2026) " + BASE + "audio/episode1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneWithThePermissionsGranted() {
        // The permission is granted so the pick reaches the ringtone setting.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        pick(0, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void stoppedAfterTheServiceWentAwayUnbindsAndBindsAgainOnReturn() {
        stopAfterTheServiceWentAwayAndReturn();
    }

    // ---- rules

    @Test
    public void theLiveItemIsNoSoundAndOnlyAnUnreadableStatusPageIsNotFetchedAgain() throws Exception {
        // The permission is granted, so the refusal below comes from the row being a live stream,
        // not from a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(1, "Set as alarm sound");
        assertEquals("A live stream cannot be used as alarm sound.", ShadowToast.getTextOfLatestToast());

        // No status page (HTTP 404): the item's own info, and the next try fetches again.
        serve(folder.newFolder("empty"));
        assertNull(trackInfo(1)[1]);
        serve(CONTENT);
        // With content served again, the status comes back, so a 404 is not remembered.
        assertNotNull(trackInfo(1)[1]);
        // A page that is no status: known bad, not fetched again.
        File bad = folder.newFolder("bad");
        // Non-status HTML is served at the same path the status page is read from.
        Files.write(new File(bad, "7.html").toPath(), "<html>busy</html>".getBytes("UTF-8"));
        serve(bad);
        assertNull(trackInfo(1)[1]);
        serve(CONTENT);
        // The status stays null even with good content back, so the unreadable result is
        // remembered.
        assertNull(trackInfo(1)[1]);
    }
}
