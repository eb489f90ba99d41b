/*
 * Drives the second screen through Robolectric. setUp copies the CONTENT tree into a per-test
 * folder and serves that copy, so editFeed can change the podcast feed. The screen hands work to
 * its playlist manager as started-service intents. managerJob and step pull these intents one by
 * one, running every other started service in between. managerRuns, from the base class, lists the
 * manager actions run, and tests check their order and number. The tests cover the first
 * expansion, reloading the saved list, refresh, playback, tags, share and set-as, recreation
 * mid-work, and keeping the list when the feed is gone.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The second screen driven as a user does: its playlist is expanded from the podcast feed that the
 * content-server stand-in serves (from a copy, so a test can change it), with the real AudioService,
 * playlist manager and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio318752Test extends ScreenTestBase<Audio318752> {

    /**
     * The url the service must report while row 1 (Episode 1) plays. It is also the key for the
     * tags the retriever returns.
     */
    private static final String EP1 = "http://127.0.0.1:8765/audio/episode1.mp3";
    /**
     * The prefix of every manager action. step appends the action name to it.
     */
    private static final String MANAGER = "com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.";

    private File content;

    public Audio318752Test() {
        super(Audio318752.class);
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh folder, so Files.copy never finds an existing target.
        content = folder.newFolder("content");
        Path from = CONTENT.toPath();
        // The walk is closed by try-with-resources. The stream is iterated as an Iterable so that
        // Files.copy's checked IOException can escape the loop.
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Only files are copied. createDirectories builds each parent path, since
                // directory entries themselves are skipped.
                if (Files.isRegularFile(p)) {
                    Path to = content.toPath().resolve(from.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        serve(content);
    }

    /** The next job the screen gave its playlist manager (null = none), running the others. */
    private Intent managerJob() {
        // Idling first delivers any service starts the screen has queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        // Non-manager starts are run and skipped. The loop ends at the first manager intent, or at
        // null when none is left.
        for (; i != null && !i.getAction().startsWith(MANAGER); i = shadowOf(app).getNextStartedService()) {
            run(i);
        }
        return i;
    }

    /** Runs the next job the screen gave its playlist manager, which must be action. */
    private void step(String action) {
        Intent i = managerJob();
        // The next manager job must be exactly this action; it runs only after that check.
        assertEquals(MANAGER + action, i.getAction());
        run(i);
    }

    /** True while the refresh item of the action bar shows the spinner. */
    private boolean spinning() {
        // While loading, the refresh item's action view is a ProgressBar.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar;
    }

    /** Track info of a row, once its dialog shows: title, artist, album, year, description (null = hidden). */
    private String[] tags(int position) throws InterruptedException {
        // The array follows the order of the ids; a null entry is a hidden field.
        return trackInfo(position, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text);
    }

    private void editFeed(String from, String to) throws Exception {
        Path feed = content.toPath().resolve("podcast.xml");
        // Every occurrence of from is replaced, and the file is rewritten as UTF-8.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replace(from, to)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ends with the closing channel tag, so replacing "</channel>" with it adds an item and keeps
     * the feed closed.
     */
    private static final String EPISODE3 = "<item><title>Episode 3</title><description>The third episode.</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/audio/episode3.mp3\" type=\"audio/mpeg\"/></item></channel>";

    // ---- jobs

    @Test
    public void firstOpenShowsAnEmptyListAndTheSpinnerWhileTheFeedIsExpanded() {
        // The screen is built by hand instead of with open, so each manager job can be stepped in
        // turn.
        controller = Robolectric.buildActivity(Audio318752.class).setup();
        activity = controller.get();
        assertEquals("Songs 2", activity.getTitle().toString());
        // After LOAD the list is still empty and the spinner shows. Only EXPAND fills it with the
        // asset and the two episodes.
        step("LOAD");
        assertTrue(rows().isEmpty());
        assertTrue(spinning());
        step("EXPAND");
        assertFalse(spinning());
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
        assertEquals("The first episode.", line(1, android.R.id.text2));
        // First open runs exactly these two jobs, and the expanded list is saved as JSON in the
        // files dir.
        assertEquals(List.of("LOAD", "EXPAND"), managerRuns);
        assertTrue(new File(app.getFilesDir(), "Audio318752_playlist.json").isFile());
    }

    @Test
    public void nextOpenLoadsTheSavedListAndRefreshFetchesTheChangedFeed() throws Exception {
        open();
        // The screen is destroyed and idled before the feed edit, so the later open has only the
        // saved list to go by.
        controller.pause().stop().destroy();
        idle();
        editFeed("</channel>", EPISODE3);

        open();
        // Reopening shows the saved three rows without running EXPAND, even though the feed now
        // has a third episode. Refresh then fetches the edited feed and adds Episode 3.
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
        assertEquals("LOAD", managerRuns.get(0));
        assertFalse(managerRuns.contains("EXPAND"));

        option(R.id.refresh);
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2", "Episode 3"), rows());
        assertFalse(spinning());
    }

    @Test
    public void tapPlaysAnEpisodeAndTheControlsAct() {
        open();
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(EP1, service.getCurrentItem().url);
        assertEquals("Episode 1", text(R.id.track_title));
        // The playing row is marked activated.
        assertTrue(row(1).isActivated());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));

        // Pausing first keeps the position still. One step then adds exactly 1500 ms. The first
        // screen's test asks for at least a twentieth of DURATION, which for a 0:30 total is about
        // 1500.
        click(R.id.pause);
        assertTrue(service.isPaused());
        int before = seekBar.getProgress();
        assertTrue(before > 0);
        stepOn(seekBar);
        assertEquals(before + 1500, service.getPosition());
        click(R.id.play);
        // next moves to Episode 2. Two presses of prev then go back to the asset row while
        // playback continues.
        click(R.id.next);
        assertEquals("Episode 2", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone 2", service.getTitle());
        assertTrue(service.isPlaying());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The first repeat click selects ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnEpisodeAndOfTheAssetItem() throws Exception {
        // The host's part: the episode's tags, as a decoder would read them.
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        // Album is left unset, so its field must come back null (hidden).
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();
        assertArrayEquals(new String[] {"Episode 1", "Tag Artist", null, "2026", "The first episode."}, tags(1));
        // The asset row has no tags: artist, album and year are all hidden.
        assertArrayEquals(new String[] {"Tone 2", null, null, null, "A short bundled tone."}, tags(0));
    }

    @Test
    public void shareAndSetAsNotificationSound() {
        open();
        pick(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The episode's share text carries extra details in parentheses before the url.
        assertEquals("Listening to Episode 1 (Stand-in Host, Stand-in Podcast, 2026) " + EP1, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // With storage granted, row 0 becomes the notification sound.
        pick(0, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    // ---- branches of the expandable list

    @Test
    public void recreatedWhileTheManagerExpandsWaitsForThatExpansion() {
        controller = Robolectric.buildActivity(Audio318752.class).setup();
        step("LOAD");
        // The EXPAND job is taken but not yet run.
        Intent expand = managerJob();
        // The manager has taken up EXPAND (it writes EXPANDING first) when the screen turns.
        app.getSharedPreferences("com.tordenor.garrysandhusong.Audio318752.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // The recreated screen reads EXPANDING and starts no manager job of its own. It keeps the
        // empty list and the spinner until the held EXPAND runs.
        controller.recreate();
        activity = controller.get();
        assertNull(managerJob());
        assertTrue(rows().isEmpty());
        assertTrue(spinning());
        run(expand);
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
        assertFalse(spinning());
    }

    @Test
    public void turnedWhileTheAssetItemsTrackInfoLoadsShowsItWithTheListLoadingAgain() {
        open();
        // The host holds background work back, so the fetch is still pending when the screen turns.
        List<Runnable> background = new ArrayList<>();
        // The held background work keeps the asset's info fetch pending across the rotation.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(0, "Track info");
        controller.recreate();
        activity = controller.get();
        background.forEach(Runnable::run);
        idle();
        // After the fetch runs, the recreated screen shows the dialog for Tone 2, and its list is
        // loaded again.
        assertEquals("Tone 2", text(infoDialog(), R.id.title_text));
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
    }

    @Test
    public void stoppedAfterTheServiceWentAwayUnbindsAndBindsAgainOnReturn() {
        open();
        // This screen's setUp does not open it, so the shared scenario needs open first.
        stopAfterTheServiceWentAwayAndReturn();
    }

    @Test
    public void returningToTheScreenReloadsTheSavedList() throws Exception {
        open();
        // Stopped without being destroyed. Returning runs LOAD then SAVE and shows the saved three
        // rows, not the edited feed.
        controller.pause().stop();
        idle();
        editFeed("</channel>", EPISODE3);
        managerRuns.clear();
        controller.restart().resume();
        idle();
        assertEquals(List.of("LOAD", "SAVE"), managerRuns);
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
    }

    @Test
    public void refreshWithTheFeedGoneKeepsTheEpisodesOnScreenAndSaved() throws Exception {
        open();
        // An empty folder serves no feed. Refresh ends without a spinner and keeps the three rows.
        serve(folder.newFolder("empty"));
        option(R.id.refresh);
        assertFalse(spinning());
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
        controller.pause().stop().destroy();
        idle();

        // After reopening, the saved list still holds the episodes, so the failed refresh did not
        // overwrite it.
        open();
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
    }

    @Test
    public void refreshWhilePlayingHandsTheNewListToTheService() throws Exception {
        open();
        // Episode 2 (row 2) plays during the refresh. The service gets all 4 items, keeps playing
        // Episode 2 with row 2 still activated, and next reaches the new Episode 3.
        tap(2);
        editFeed("</channel>", EPISODE3);
        option(R.id.refresh);
        assertEquals(4, service.getCurrentPlaylist().size());
        assertTrue(service.isPlaying());
        assertEquals("Episode 2", service.getTitle());
        assertTrue(row(2).isActivated());
        click(R.id.next);
        assertEquals("Episode 3", text(R.id.track_title));
    }
}
