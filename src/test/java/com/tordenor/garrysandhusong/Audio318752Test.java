package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The second screen driven as a user does: its playlist is expanded from the podcast feed that the
 * content-server stand-in serves (from a copy, so a test can change it), with the real AudioService,
 * playlist manager and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio318752Test {

    private static final String EP1 = "http://127.0.0.1:8765/audio/episode1.mp3";
    private static final String MANAGER = "com.tordenor.garrysandhusong.Audio318752.PlaylistManager.action.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File content;
    private ContentServer server;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio318752> controller;
    private Audio318752 activity;
    private final List<String> managerRuns = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        content = folder.newFolder("content");
        Path from = new File("stubs/content").toPath();
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    Path to = content.toPath().resolve(from.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        serve(content);
        // The host's part: Robolectric's MediaPlayer knows every source, storage is mounted,
        // binding reaches a real AudioService.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Another build on the machine may hold the port for a moment. */
    private void serve(File root) throws Exception {
        if (server != null) {
            server.stop();
        }
        for (int i = 0; ; i++) {
            try {
                server = ContentServer.start(root);
                return;
            } catch (BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio318752.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs the main looper and, as the host, hands each started service its intent. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            run(i);
        }
    }

    private void run(Intent i) {
        String name = i.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            serviceController.withIntent(i).startCommand(0, ++startId);
        } else if (name.equals(SetRingtoneService.class.getName())) {
            Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
        } else {
            assertEquals(Audio318752_PlaylistManager.class.getName(), name);
            managerRuns.add(i.getAction().substring(MANAGER.length()));
            Robolectric.buildIntentService(Audio318752_PlaylistManager.class, i).create().handleIntent().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next job the screen gave its playlist manager (null = none), running the others. */
    private Intent managerJob() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        for (; i != null && !i.getAction().startsWith(MANAGER); i = shadowOf(app).getNextStartedService()) {
            run(i);
        }
        return i;
    }

    /** Runs the next job the screen gave its playlist manager, which must be action. */
    private void step(String action) {
        Intent i = managerJob();
        assertEquals(MANAGER + action, i.getAction());
        run(i);
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    /** True while the refresh item of the action bar shows the spinner. */
    private boolean spinning() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar;
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void pick(int position, String title) {
        assertTrue(row(position).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no entry " + title);
    }

    /** Track info of a row, once its dialog shows: title, artist, album, year, description (null = hidden). */
    private String[] trackInfo(int position) throws InterruptedException {
        pick(position, "Track info");
        Dialog d = null;
        for (long end = System.currentTimeMillis() + 10000; d == null; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            d = latest.isShowing() && latest.findViewById(R.id.title_text) != null ? latest : null;
        }
        String[] info = new String[5];
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) d.findViewById(ids[i]);
            info[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it, and its removeDialog
        // dismisses nothing: the host drops both so the next request builds them as Android does.
        activity.removeDialog(2);
        idle();
        return info;
    }

    private void editFeed(String from, String to) throws Exception {
        Path feed = content.toPath().resolve("podcast.xml");
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replace(from, to)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static final String EPISODE3 = "<item><title>Episode 3</title><description>The third episode.</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/audio/episode3.mp3\" type=\"audio/mpeg\"/></item></channel>";

    // ---- jobs

    @Test
    public void firstOpenShowsAnEmptyListAndTheSpinnerWhileTheFeedIsExpanded() {
        controller = Robolectric.buildActivity(Audio318752.class).setup();
        activity = controller.get();
        assertEquals("Songs 2", activity.getTitle().toString());
        step("LOAD");
        assertTrue(rows().isEmpty());
        assertTrue(spinning());
        step("EXPAND");
        assertFalse(spinning());
        assertEquals(List.of("Tone 2", "Episode 1", "Episode 2"), rows());
        assertEquals("The first episode.", ((TextView) row(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(List.of("LOAD", "EXPAND"), managerRuns);
        assertTrue(new File(app.getFilesDir(), "Audio318752_playlist.json").isFile());
    }

    @Test
    public void nextOpenLoadsTheSavedListAndRefreshFetchesTheChangedFeed() throws Exception {
        open();
        controller.pause().stop().destroy();
        idle();
        editFeed("</channel>", EPISODE3);
        managerRuns.clear();

        open();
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
        row(1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(EP1, service.getCurrentItem().url);
        assertEquals("Episode 1", text(R.id.track_title));
        assertTrue(row(1).isActivated());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service.isPaused());
        int before = seekBar.getProgress();
        assertTrue(before > 0);
        assertTrue(seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        idle();
        assertEquals(before + 1500, service.getPosition());
        click(R.id.play);
        click(R.id.next);
        assertEquals("Episode 2", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone 2", service.getTitle());
        assertTrue(service.isPlaying());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnEpisodeAndOfTheAssetItem() throws Exception {
        // The host's part: the episode's tags, as a decoder would read them.
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(EP1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();
        assertArrayEquals(new String[] {"Episode 1", "Tag Artist", null, "2026", "The first episode."}, trackInfo(1));
        assertArrayEquals(new String[] {"Tone 2", null, null, null, "A short bundled tone."}, trackInfo(0));
    }

    @Test
    public void shareAndSetAsNotificationSound() {
        open();
        pick(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 1 (Stand-in Host, Stand-in Podcast, 2026) " + EP1, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        pick(0, "Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void unreachableFeedOnFirstOpenLeavesTheAssetTrack() throws Exception {
        serve(folder.newFolder("empty"));
        open();
        assertFalse(spinning());
        assertEquals(List.of("Tone 2"), rows());
    }

    // ---- branches of the expandable list

    @Test
    public void recreatedWhileTheManagerExpandsWaitsForThatExpansion() {
        controller = Robolectric.buildActivity(Audio318752.class).setup();
        step("LOAD");
        Intent expand = managerJob();
        // The manager has taken up EXPAND (it writes EXPANDING first) when the screen turns.
        app.getSharedPreferences("com.tordenor.garrysandhusong.Audio318752.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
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
    public void returningToTheScreenReloadsTheSavedList() throws Exception {
        open();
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
    public void refreshWhilePlayingHandsTheNewListToTheService() throws Exception {
        open();
        row(2).performClick();
        idle();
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
