package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import contentserver.ContentServer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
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

/** The third screen driven as a user does, with the real AudioService and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class Audio319216Test {

    private static final String SONG2 = "http://127.0.0.1:8765/audio/song2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio319216> controller;
    private Audio319216 activity;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The host's part: Robolectric's MediaPlayer knows every source, external storage is
        // mounted, and binding reaches a real AudioService.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        controller = open(Audio319216.class);
        activity = controller.get();
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> opened = Robolectric.buildActivity(screen).setup();
        idle();
        return opened;
    }

    /** Runs the main looper and, as the host, hands each started service its intent. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                serviceController.withIntent(i).startCommand(0, ++startId);
            } else if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private void tap(int position) {
        assertTrue(row(position).performClick());
        idle();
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

    /** Track info of a row, once its dialog shows: title, stream lines (null = hidden), description. */
    private String[] trackInfo(int position) throws InterruptedException {
        pick(position, "Track info");
        Dialog d = null;
        for (long end = System.currentTimeMillis() + 10000; d == null; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            d = latest.isShowing() && latest.findViewById(R.id.title_text) != null ? latest : null;
        }
        String[] info = {text(d, R.id.title_text), text(d, R.id.shoutcast_text), text(d, R.id.description_text)};
        // Robolectric's showDialog prepares a managed dialog only when it creates it, Android on
        // every show; removing it (id 2, as $17 shows it) lets the next show prepare it again.
        activity.removeDialog(2);
        idle();
        return info;
    }

    private static String text(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lets the paused main looper's clock run on, as time passes for a user. */
    private boolean timeLabelShownAfter(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return shown(R.id.time_current);
    }

    // ---- jobs

    @Test
    public void launcherOpensTheScreenWithItsFixedTracks() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= info.activityInfo.name.equals(Audio319216.class.getName());
        }
        assertTrue(listed);
        assertEquals("Songs 3", activity.getTitle().toString());
        String[][] rows = {{"Tone 2", "A short bundled tone."}, {"Song 2", "A downloadable song."}, {"Live radio", "A live stream."}};
        assertEquals(rows.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row(i).findViewById(android.R.id.text2)).getText().toString());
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
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause));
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
        Object inactive = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Object active = shuffle.getColorFilter();
        assertNotEquals(inactive, active);

        controller.pause().stop().destroy();
        Audio318630 first = open(Audio318630.class).get();
        assertEquals(active, ((ImageView) first.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(first.findViewById(R.id.indicator_repeat).performClick());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeLabelBlinksOnlyWhilePaused() {
        tap(0);
        assertTrue(timeLabelShownAfter(500) && timeLabelShownAfter(500));
        click(R.id.pause);
        assertTrue(!timeLabelShownAfter(500) && timeLabelShownAfter(500));
        click(R.id.play);
        assertTrue(timeLabelShownAfter(500) && timeLabelShownAfter(500));

        // Reopened while paused, the screen blinks at once; stopped, the label stays.
        click(R.id.pause);
        controller.pause().stop().destroy();
        activity = open(Audio319216.class).get();
        assertTrue(!timeLabelShownAfter(500) && timeLabelShownAfter(500));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shadowOf(activity).clickMenuItem(R.id.stop);
        idle();
        assertTrue(service.isIdle());
        assertTrue(timeLabelShownAfter(0) && timeLabelShownAfter(500) && timeLabelShownAfter(500));
    }

    @Test
    public void trackInfoOfAssetAndLiveItems() throws Exception {
        String[] asset = trackInfo(0);
        assertEquals("Tone 2", asset[0]);
        assertNull(asset[1]);
        assertEquals("A short bundled tone.", asset[2]);
        ContentServer server = ContentServer.start();
        try {
            String sep = System.lineSeparator();
            assertEquals(String.join(sep, "Stream is online", "Listeners: 1 (5 unique)", "Peak listeners: 7",
                    "Max listeners: 100", "Bitrate: 128 kbps"), trackInfo(2)[1]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareFromTheContextMenu() {
        pick(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Song 2 " + SONG2, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmSoundWithPermissionsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        pick(0, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
