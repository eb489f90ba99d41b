/*
 * Drives the first screen through Robolectric as a user would, using the helpers and the shared
 * activity, controller, service and app inherited from ScreenTestBase. Every test starts with
 * CONTENT served and the screen open. The tests in the first group check the user's jobs: listing,
 * playing and the transport controls, shuffle and repeat, track info, setting sounds, sharing,
 * stopping and rotation. The tests in the second group check branches: an empty playlist,
 * out-of-range rows, refused permissions and failed status fetches. A few tests destroy the screen
 * and open it again to check what it remembers.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The first screen driven as a user does, with the real AudioService and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class Audio318630Test extends ScreenTestBase<Audio318630> {

    /**
     * The url the service must report while row 1 plays. The share text for that row must also end
     * with it.
     */
    private static final String SONG1 = "http://127.0.0.1:8765/audio/song1.mp3";

    public Audio318630Test() {
        super(Audio318630.class);
    }

    @Before
    public void setUp() throws Exception {
        // Serving comes first, so a test that only opens the screen already has CONTENT reachable.
        // Tests that need other content call serve again later.
        serve(CONTENT);
        open();
    }

    /**
     * The icon's colour filter. Tests tell active icons from inactive ones by comparing these
     * filters for equality.
     */
    private Object tint(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    /**
     * Puts the WRITE_SETTINGS app-op for this uid and package into MODE_ERRORED, so the screen
     * finds it cannot write system settings and has to ask.
     */
    private void denyWriteSettings() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    // ---- jobs

    @Test
    public void opensWithThreeTracksAndControls() {
        // Rows are checked by index: text1 holds the title and text2 the description.
        assertEquals("Songs 1", activity.getTitle().toString());
        String[][] rows = {{"Tone 1", "A short bundled tone."}, {"Song 1", "A downloadable song."}, {"Live radio", "A live stream."}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], line(i, android.R.id.text1));
            assertEquals(rows[i][1], line(i, android.R.id.text2));
        }
        // Before anything plays, play, prev, next and the seek bar show and pause is hidden.
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.seekbar));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tapPlaysAndControlsDriveTheService() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(SONG1, service.getCurrentItem().url);
        assertEquals("Song 1", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        // Idling 2500 ms plays 2.5 s. TimeFormat turns 2500 into 2 whole seconds and 0 minutes, so
        // the label reads "0:02". A total of "0:30" means DURATION is between 30000 and 30999 ms.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:30", text(R.id.time_total));
        // One step must move the bar forward by at least a twentieth of DURATION, and the service
        // position must stay within 200 ms of the bar.
        stepOn(seekBar);
        assertTrue(seekBar.getProgress() >= 2000 + DURATION / 20);
        assertEquals(seekBar.getProgress(), service.getPosition(), 200);

        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Pausing and resuming keeps the service on the same index.
        assertEquals(1, service.getCurrentPlaylist().getCurrentIndex());
        // From index 1, next reaches the live row (index 2). Two presses of prev then reach index
        // 0, and playback continues.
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
        // Play's tint serves as the reference for active and the shuffle icon's starting tint as
        // the reference for inactive. The test stops at once if the two are equal.
        Object active = tint(R.id.play);
        Object inactive = tint(R.id.indicator_shuffle);
        assertNotEquals(active, inactive);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The first repeat click goes to repeating one song and swaps the drawable to the
        // repeat-one icon as well as the tint.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(active, tint(R.id.indicator_repeat));

        // The options menu sets the modes directly: repeat all, then shuffle off.
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals(inactive, tint(R.id.indicator_shuffle));

        // Destroying the screen and opening it again checks that the modes are remembered. Shuffle
        // stays off, and repeat-all still shows as active. A click from repeat-all then turns
        // repeat off.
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
        // For the asset row, the second field is null and the item's title and description fill
        // the others.
        String[] asset = trackInfo(0);
        assertEquals("Tone 1", asset[0]);
        assertNull(asset[1]);
        assertEquals("A short bundled tone.", asset[2]);

        // For the live row, the served status page adds the stream title after a blank line. Its
        // numbers fill the second field: 1 current listener, 5 unique, 7 peak, 100 max and 128
        // kbps.
        String[] live = trackInfo(2);
        // The expected text is built with the platform line separator, because the comparison is
        // verbatim.
        String sep = System.lineSeparator();
        assertEquals("Live radio" + sep + sep + "Stand-in Radio - Test Song, Live", live[0]);
        assertEquals(String.join(sep, "Stream is online", "Listeners: 1 (5 unique)", "Peak listeners: 7",
                "Max listeners: 100", "Bitrate: 128 kbps"), live[1]);
    }

    @Test
    public void trackInfoWithTheStandInStoppedShowsTheItemAndIsNotFetchedAgain() throws Exception {
        // With nothing serving, the fetch fails and the row's own info shows. Serving again
        // afterwards still gives only the own info, so this failure is not retried.
        server.stop();
        String[] own = {"Live radio", null, "A live stream."};
        assertArrayEquals(own, trackInfo(2));
        serve(CONTENT);
        assertArrayEquals(own, trackInfo(2));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        // The host holds background work back, so the fetch is still pending when the user cancels.
        List<Runnable> background = new ArrayList<>();
        // Background runnables are collected instead of run, which holds the fetch back until the
        // dialog has been cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(2, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        // The held fetch runs only after the cancel. A cancelled task calls back nothing, so no
        // info dialog may appear.
        background.forEach(Runnable::run);
        idle();
        assertFalse(progress.isShowing());
        assertNull(infoDialog());
    }

    @Test
    public void setAsSoundWithPermissionsGrantedButNotTheLiveItem() {
        // With storage granted, entries and types are paired by index. Each default sound must be
        // null before its pick and set after it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            pick(0, entries[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // The live row is refused with a toast, and no service is started for it.
        pick(2, "Set as notification sound");
        assertEquals("A live stream cannot be used as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void setAsSoundWithoutWriteSettingsGoesToTheSystemSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        denyWriteSettings();
        pick(0, "Set as ringtone");
        // The confirmation must show the screen's own write-settings request text.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system write-settings screen for this package, started for a result.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user allows it there and comes back: the sound is set.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The app-op is allowed before the result comes back. Idling then lets the pending set-as
        // job finish.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromContextMenuAndOptionsMenu() {
        // Sharing a remote row appends its url to the title.
        pick(1, "Share");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Song 1 " + SONG1, send.getStringExtra(Intent.EXTRA_TEXT));

        // After tapping the asset row, the options-menu share sends plain text without a url.
        tap(0);
        option(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Tone 1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopFromOptionsMenu() {
        tap(0);
        assertTrue(service.isPlaying());
        // Stop leaves the service idle, shows play, and clears the track title.
        option(R.id.stop);
        assertTrue(service.isIdle());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsTrackInfoDialogAndStatusText() throws Exception {
        // Row 1 plays while the info dialog is opened for row 0. After the landscape recreate, the
        // dialog must still be for Tone 1 and the status must still name Song 1.
        tap(1);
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

    @Test
    public void stoppedAfterTheServiceWentAwayUnbindsAndBindsAgainOnReturn() {
        // The shared scenario from the base class; this screen needs no extra setup for it.
        stopAfterTheServiceWentAwayAndReturn();
    }

    // ---- branches

    @Test
    public void noPlaylist() {
        // A manager status left at LOADING keeps the fixed playlist from being built.
        controller.pause().stop().destroy();
        // The status is committed synchronously into the manager's preferences file, so it is on
        // disk before open reads it.
        app.getSharedPreferences("com.tordenor.garrysandhusong.Audio318630.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        // With no playlist, the list has no rows, next shows a toast, and play leaves the service
        // idle.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertTrue(service.isIdle());
        option(R.id.share);
        // Share with nothing selected sends only the playlist name.
        assertEquals("Listening to Songs", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void invalidPositions() {
        // With three rows, the valid positions are 0 to 2. Neither -1 nor 3 starts playback, and
        // the index stays -1.
        activity.onItemSelected(-1);
        activity.onItemSelected(3);
        idle();
        assertTrue(service.isIdle());
        assertEquals(-1, service.getCurrentPlaylist().getCurrentIndex());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Row 3 gets an empty context menu.
        activity.onCreateItemContextMenu(menu, 3);
        assertEquals(0, menu.size());

        // A storage grant that reaches a rotated screen no longer knows its row.
        pick(0, "Set as alarm sound");
        // Robolectric records the permission request as an activity started for a result, which
        // carries the request code the grant must answer.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        controller.recreate();
        activity = controller.get();
        // The grant reaches the recreated screen, which no longer holds the chosen row.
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
        // Without storage, the pick first asks for WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Write-settings: cancelled at the question, then refused on the settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        denyWriteSettings();
        pick(0, "Set as alarm sound");
        // Declining the question starts no settings screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(0, "Set as alarm sound");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the question but coming back with RESULT_CANCELED, while the app-op is still
        // errored, must leave the alarm sound unset.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void failedTrackInfo() throws Exception {
        // The row's own info: title, a null status and its description.
        String[] own = {"Live radio", null, "A live stream."};
        // HTTP 404 (no 7.html): the item's own info, and the url is tried again.
        serve(folder.newFolder("empty"));
        assertArrayEquals(own, trackInfo(2));
        serve(CONTENT);
        // After a 404, serving CONTENT again yields a status, so that url was retried.
        assertNotNull(trackInfo(2)[1]);

        // A page that is no 7.html: own info, and the url is not tried again.
        File bad = folder.newFolder("bad");
        // The page exists but its body carries none of the status values.
        Files.write(new File(bad, "7.html").toPath(), "<html>busy</html>".getBytes("UTF-8"));
        serve(bad);
        assertArrayEquals(own, trackInfo(2));
        serve(CONTENT);
        assertArrayEquals(own, trackInfo(2));
    }
}
