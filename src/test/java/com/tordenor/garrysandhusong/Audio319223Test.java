package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The fourth screen driven as a user does: its list expands from the stand-in's podcast feed
 * through its playlist manager, with the real AudioService and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio319223Test {

    private static final String BASE = "http://127.0.0.1:8765/";
    private static final String[] EXPANDED = {"Song 1", "Live radio", "Episode 1", "Episode 2"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerActions = new ArrayList<>();
    private ContentServer server;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio319223> controller;
    private Audio319223 activity;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = PlaylistManagerTest.startServer(new File("stubs/content"));
        // The host's part: Robolectric's MediaPlayer knows every source, external storage is
        // mounted, and binding reaches a real AudioService.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        open();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() {
        managerActions.clear();
        controller = Robolectric.buildActivity(Audio319223.class).setup();
        activity = controller.get();
        idle();
    }

    private void serve(File root) throws Exception {
        server.stop();
        server = PlaylistManagerTest.startServer(root);
    }

    private void close() {
        controller.pause().stop().destroy();
        idle();
    }

    /** Runs the main looper and, as the host, hands each started service its intent. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                serviceController.withIntent(i).startCommand(0, ++startId);
            } else {
                if (name.equals(Audio319223_PlaylistManager.class.getName())) {
                    managerActions.add(i.getAction().replaceAll(".*\\.", ""));
                }
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), i)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void pick(int position, String title) {
        assertTrue(list().getChildAt(position).performLongClick());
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

    private static Dialog infoDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) ? d : null;
    }

    /** The stream-status text of a row's track info (null = hidden); the dialog is closed after. */
    private String streamStatus(int position) throws InterruptedException {
        pick(position, "Track info");
        await(() -> infoDialog() != null);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) infoDialog();
        TextView view = (TextView) dialog.findViewById(R.id.shoutcast_text);
        String status = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android fills a managed dialog on every show, Robolectric only when it creates it: the
        // host drops it, so the next show is filled anew.
        activity.removeDialog(2);
        idle();
        return status;
    }

    // ---- jobs

    @Test
    public void firstOpenExpandsTheFeedAndSavesTheList() {
        assertEquals("Songs 4", activity.getTitle().toString());
        assertEquals(Arrays.asList(EXPANDED), rows());
        assertEquals("The first episode.",
                ((TextView) list().getChildAt(2).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertTrue(new File(app.getFilesDir(), "Audio319223_playlist.json").length() > 0);
    }

    @Test
    public void secondOpenLoadsTheSavedList() throws Exception {
        close();
        // With the feed gone, only the saved file can still hold its episodes.
        server.stop();
        open();
        assertEquals(Arrays.asList(EXPANDED), rows());
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        File content = folder.newFolder("content");
        String feed = new String(Files.readAllBytes(new File("stubs/content/podcast.xml").toPath()), "UTF-8");
        Files.write(new File(content, "podcast.xml").toPath(),
                feed.replaceAll("(?s)<item>.*</item>", "<item><title>Episode 3</title>"
                        + "<enclosure url=\"" + BASE + "audio/episode3.mp3\"/></item>").getBytes("UTF-8"));
        serve(content);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(Arrays.asList("Song 1", "Live radio", "Episode 3"), rows());
    }

    @Test
    public void tapPlaysAndControlsActOnTheService() {
        list().getChildAt(2).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(BASE + "audio/episode1.mp3", service.getCurrentItem().url);
        assertEquals("Episode 1", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Episode 2", service.getTitle());
        click(R.id.prev);
        assertEquals("Episode 1", text(R.id.track_title));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        int position = seekBar.getProgress();
        assertTrue(position >= 1000);
        assertTrue(seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        idle();
        // The seek lands a twentieth of 30 s on; Robolectric's player clock may move a few ms.
        assertEquals(position + 30000 / 20, service.getPosition(), 100);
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
        assertEquals(status, streamStatus(1));
        assertEquals(status, streamStatus(1));
    }

    @Test
    public void share() {
        pick(2, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 1 (Stand-in Host, Stand-in Podcast, 2026) " + BASE + "audio/episode1.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneWithThePermissionsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        pick(0, "Set as ringtone");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    // ---- rules

    @Test
    public void theLiveItemIsNoSoundAndOnlyAnUnreadableStatusPageIsNotFetchedAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(1, "Set as alarm sound");
        assertEquals("A live stream cannot be used as alarm sound.", ShadowToast.getTextOfLatestToast());

        // No status page (HTTP 404): the item's own info, and the next try fetches again.
        serve(folder.newFolder("empty"));
        assertNull(streamStatus(1));
        serve(new File("stubs/content"));
        assertNotNull(streamStatus(1));
        // A page that is no status: known bad, not fetched again.
        File bad = folder.newFolder("bad");
        Files.write(new File(bad, "7.html").toPath(), "<html>busy</html>".getBytes("UTF-8"));
        serve(bad);
        assertNull(streamStatus(1));
        serve(new File("stubs/content"));
        assertNull(streamStatus(1));
    }
}
