/*
 * Drives the third screen through its UI on Robolectric and checks both the bound playback service
 * and what the screen shows back. Each test starts on a screen the base class opened in setUp. It
 * acts through the base helpers: tapping a row, clicking a view, picking a context-menu entry or
 * choosing an options item. It then asserts on service state, view visibility and text, toasts and
 * started intents. Time moves only when a test idles the paused main looper, so seek bar progress,
 * the time label's blinking and broadcast delivery all happen at those points.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The third screen driven as a user does, with the real AudioService and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class Audio319216Test extends ScreenTestBase<Audio319216> {

    /**
     * URL the second row plays. The current-item and share-text checks compare against it, so it
     * must match the path the local server serves.
     */
    private static final String SONG2 = "http://127.0.0.1:8765/audio/song2.mp3";

    public Audio319216Test() {
        // Gives the base class the activity type, so its open() builds this screen.
        super(Audio319216.class);
    }

    @Before
    public void setUp() {
        // Each test begins on a freshly opened screen; tests that destroy it call open() again
        // themselves.
        open();
    }

    /** Lets the paused main looper's clock run on, as time passes for a user. */
    private boolean timeLabelShownAfter(long millis) {
        // Idling by a duration moves the looper clock and runs any delayed work due within that
        // window, such as the label's 500 ms blink toggles. A duration of zero runs only what is
        // already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // The label is sampled right after idling, so callers can chain calls to read it at
        // successive moments.
        return shown(R.id.time_current);
    }

    // ---- jobs

    @Test
    public void launcherOpensTheScreenWithItsFixedTracks() {
        // Restricting the launcher query to the app's own package means only its own entry points
        // can match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The |= keeps the flag true once any launcher entry names this activity, whatever
            // order the entries come in.
            listed |= info.activityInfo.name.equals(Audio319216.class.getName());
        }
        assertTrue(listed);
        assertEquals("Songs 3", activity.getTitle().toString());
        // Each pair is a title and subtitle in list order: index 0 is the asset tone, 1 the remote
        // song and 2 the live stream.
        String[][] rows = {{"Tone 2", "A short bundled tone."}, {"Song 2", "A downloadable song."}, {"Live radio", "A live stream."}};
        // The item count is checked first, so the loop below cannot pass with extra rows left
        // unchecked.
        assertEquals(rows.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], line(i, android.R.id.text1));
            assertEquals(rows[i][1], line(i, android.R.id.text2));
        }
    }

    /** Fails when the screen does not hear the service's broadcasts (title, buttons, seek bar). */
    @Test
    public void tapPlaysAndTheServiceBroadcastsReachTheScreen() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(SONG2, service.getCurrentItem().url);
        assertEquals("Song 2", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // After 1.5 s of looper time the screen's position updates have run. The bar's maximum
        // equals the track length in ms, its progress is at least 1000, and the label shows
        // minutes:seconds as 0:01.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause));
        // Next goes from the song (index 1) to the live row. Two prev steps then walk back through
        // the song to the tone at index 0, checked on both the label and the playlist index.
        click(R.id.next);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(0, service.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatActOnTheServiceAndAreSharedWithTheFirstScreen() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The filter is captured before any click, to prove later that switching shuffle on
        // changes the indicator's look.
        Object inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Object active = shuffle.getColorFilter();
        assertNotEquals(inactive, active);

        // The third screen is destroyed before the first is built. This shows the modes live in
        // the shared service, not in either activity.
        controller.pause().stop().destroy();
        Audio318630 first = Robolectric.buildActivity(Audio318630.class).setup().get();
        // Lets the first screen bind and apply the service's modes before its indicator is read.
        idle();
        assertEquals(active, ((ImageView) first.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // One more repeat click on the first screen moves the shared cycle on from ONE_TRACK to
        // all songs. performClick is true only when a click listener handled it.
        assertTrue(first.findViewById(R.id.indicator_repeat).performClick());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeLabelBlinksOnlyWhilePaused() {
        tap(0);
        // While playing, the label is visible at both half-second samples.
        assertTrue(timeLabelShownAfter(500) && timeLabelShownAfter(500));
        click(R.id.pause);
        // Paused, the label is hidden after 500 ms and shown again after the next 500 ms, so it
        // toggles every half second.
        assertTrue(!timeLabelShownAfter(500) && timeLabelShownAfter(500));
        click(R.id.play);
        assertTrue(timeLabelShownAfter(500) && timeLabelShownAfter(500));

        // Reopened while paused, the screen blinks at once; stopped, the label stays.
        click(R.id.pause);
        // Destroying and reopening while the service is still paused checks that a new screen
        // picks up the paused state.
        controller.pause().stop().destroy();
        open();
        // The reopened screen starts blinking at once.
        assertTrue(!timeLabelShownAfter(500) && timeLabelShownAfter(500));
        // A third half second puts the label back in its hidden phase, following the pattern from
        // the samples above. The check after stop therefore proves that stopping shows it again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        option(R.id.stop);
        assertTrue(service.isIdle());
        // The zero-ms sample checks the label right after stop; the two later samples show it no
        // longer toggles.
        assertTrue(timeLabelShownAfter(0) && timeLabelShownAfter(500) && timeLabelShownAfter(500));
    }

    @Test
    public void stoppedAfterTheServiceWentAwayUnbindsAndBindsAgainOnReturn() {
        stopAfterTheServiceWentAwayAndReturn();
    }

    @Test
    public void trackInfoOfAssetAndLiveItems() throws Exception {
        // The result is read by index: 0 is the title, 1 the stream status (null where there is
        // none) and 2 the description.
        String[] asset = trackInfo(0);
        assertEquals("Tone 2", asset[0]);
        assertNull(asset[1]);
        assertEquals("A short bundled tone.", asset[2]);
        // The live row's status page can be fetched only while the default content folder is
        // served.
        serve(CONTENT);
        // Joining with the platform separator keeps the expected text correct on any host.
        String sep = System.lineSeparator();
        assertEquals(String.join(sep, "Stream is online", "Listeners: 1 (5 unique)", "Peak listeners: 7",
                "Max listeners: 100", "Bitrate: 128 kbps"), trackInfo(2)[1]);
    }

    @Test
    public void shareFromTheContextMenu() {
        pick(1, "Share");
        // The send intent is started directly, so the next started activity is checked for
        // ACTION_SEND.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to", then the title, then the item's URL.
        assertEquals("Listening to Song 2 " + SONG2, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmSoundWithPermissionsGranted() {
        // The storage permission is granted first, so the alarm pick reaches the ringtone setting
        // instead of stopping at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No default alarm exists beforehand, so a non-null URI afterwards proves the pick set it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        pick(0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
