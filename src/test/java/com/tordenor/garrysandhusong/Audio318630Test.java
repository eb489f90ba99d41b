package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The first screen driven as a user does, with the real AudioService and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio318630Test.FrameworkDialogs.class)
public class Audio318630Test {

    /**
     * The host's part: Robolectric's ShadowActivity keeps managed dialogs its own way (prepared only
     * when first created, not dismissed by removeDialog, not saved on rotation); this hands them back
     * to the framework's Activity code.
     */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DirectDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DirectDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    public interface DirectDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    private static final String SONG1 = "http://127.0.0.1:8765/audio/song1.mp3";
    private static final int DURATION = 30000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio318630> controller;
    private Audio318630 activity;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start();
        // The host's part: Robolectric's MediaPlayer knows every source, external storage is
        // mounted, and binding reaches a real AudioService.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        open();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio318630.class).setup();
        activity = controller.get();
        idle();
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

    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private void option(int id) {
        shadowOf(activity).clickMenuItem(id);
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

    private static Dialog infoDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) ? d : null;
    }

    /** Track info of a row, once its dialog shows: title, stream lines (null = hidden), description. */
    private String[] trackInfo(int position) throws InterruptedException {
        pick(position, "Track info");
        await(() -> infoDialog() != null);
        Dialog d = infoDialog();
        String[] info = {text(d, R.id.title_text), text(d, R.id.shoutcast_text), text(d, R.id.description_text)};
        d.dismiss();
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

    private Object tint(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private void denyWriteSettings() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    // ---- jobs

    @Test
    public void opensWithThreeTracksAndControls() {
        assertEquals("Songs 1", activity.getTitle().toString());
        String[][] rows = {{"Tone 1", "A short bundled tone."}, {"Song 1", "A downloadable song."}, {"Live radio", "A live stream."}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row(i).findViewById(android.R.id.text2)).getText().toString());
        }
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.seekbar));
        assertFalse(shown(R.id.pause) || shown(R.id.contentAdLayout));
    }

    @Test
    public void tapPlaysAndControlsDriveTheService() {
        row(1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(SONG1, service.getCurrentItem().url);
        assertEquals("Song 1", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        idle();
        assertTrue(seekBar.getProgress() >= 2000 + DURATION / 20);
        assertEquals(seekBar.getProgress(), service.getPosition(), 200);

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals("Live radio", service.getTitle());
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeTintToastAndAreRemembered() {
        Object active = tint(R.id.play);
        Object inactive = tint(R.id.indicator_shuffle);
        assertNotEquals(active, inactive);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(active, tint(R.id.indicator_repeat));

        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals(inactive, tint(R.id.indicator_shuffle));

        controller.pause().stop().destroy();
        open();
        assertEquals(inactive, tint(R.id.indicator_shuffle));
        assertEquals(active, tint(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, tint(R.id.indicator_repeat));
    }

    @Test
    public void trackInfoOfAssetAndLiveItems() throws Exception {
        String[] asset = trackInfo(0);
        assertEquals("Tone 1", asset[0]);
        assertNull(asset[1]);
        assertEquals("A short bundled tone.", asset[2]);

        String[] live = trackInfo(2);
        String sep = System.lineSeparator();
        assertEquals("Live radio" + sep + sep + "Stand-in Radio - Test Song, Live", live[0]);
        assertEquals(String.join(sep, "Stream is online", "Listeners: 1 (5 unique)", "Peak listeners: 7",
                "Max listeners: 100", "Bitrate: 128 kbps"), live[1]);
    }

    @Test
    public void trackInfoWithTheStandInStoppedShowsTheItemAndIsNotFetchedAgain() throws Exception {
        server.stop();
        String[] own = {"Live radio", null, "A live stream."};
        assertArrayEquals(own, trackInfo(2));
        server = ContentServer.start();
        assertArrayEquals(own, trackInfo(2));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        // The host holds background work back, so the fetch is still pending when the user cancels.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        background.forEach(Runnable::run);
        idle();
        assertFalse(progress.isShowing());
        assertNull(infoDialog());
    }

    @Test
    public void setAsSoundWithPermissionsGrantedButNotTheLiveItem() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            pick(0, entries[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        pick(2, "Set as notification sound");
        assertEquals("A live stream cannot be used as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void setAsSoundWithoutWriteSettingsGoesToTheSystemSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        denyWriteSettings();
        pick(0, "Set as ringtone");
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user allows it there and comes back: the sound is set.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromContextMenuAndOptionsMenu() {
        pick(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Song 1 " + SONG1, send.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        idle();
        option(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone 1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromOptionsMenu() {
        row(0).performClick();
        idle();
        assertTrue(service.isPlaying());
        option(R.id.stop);
        assertTrue(service.isIdle());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsTrackInfoDialogAndStatusText() throws Exception {
        row(1).performClick();
        idle();
        pick(0, "Track info");
        await(() -> infoDialog() != null);
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        idle();
        Dialog d = infoDialog();
        assertNotNull(d);
        assertEquals("Tone 1", text(d, R.id.title_text));
        assertEquals("Song 1", text(R.id.track_title));
    }

    // ---- branches

    @Test
    public void noPlaylist() {
        // A manager status left at LOADING keeps the fixed playlist from being built.
        controller.pause().stop().destroy();
        app.getSharedPreferences("com.tordenor.garrysandhusong.Audio318630.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertTrue(service.isIdle());
        option(R.id.share);
        assertEquals("Listening to Songs", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void invalidPositions() {
        activity.onItemSelected(-1);
        activity.onItemSelected(3);
        idle();
        assertTrue(service.isIdle());
        assertEquals(-1, service.getCurrentPlaylist().getCurrentIndex());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 3);
        assertEquals(0, menu.size());

        // A storage grant that reaches a rotated screen no longer knows its row.
        pick(0, "Set as alarm sound");
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        controller.recreate();
        activity = controller.get();
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void permissionDenied() {
        // Storage refused: nothing is set.
        pick(0, "Set as alarm sound");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Write-settings: cancelled at the question, then refused on the settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        denyWriteSettings();
        pick(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void failedTrackInfo() throws Exception {
        String[] own = {"Live radio", null, "A live stream."};
        // HTTP 404 (no 7.html): the item's own info, and the url is tried again.
        server.stop();
        server = ContentServer.start(folder.newFolder("empty"));
        assertArrayEquals(own, trackInfo(2));
        server.stop();
        server = ContentServer.start();
        assertNotNull(trackInfo(2)[1]);

        // A page that is no 7.html: own info, and the url is not tried again.
        File bad = folder.newFolder("bad");
        Files.write(new File(bad, "7.html").toPath(), "<html>busy</html>".getBytes("UTF-8"));
        server.stop();
        server = ContentServer.start(bad);
        assertArrayEquals(own, trackInfo(2));
        server.stop();
        server = ContentServer.start();
        assertArrayEquals(own, trackInfo(2));
    }
}
