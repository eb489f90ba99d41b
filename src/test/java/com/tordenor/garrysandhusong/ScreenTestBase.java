package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What the four screen tests share: a screen driven as a user does, with the real AudioService,
 * the playlist managers and SetRingtoneService run by the host, and the content-server stand-in.
 */
@Config(shadows = ScreenTestBase.FrameworkDialogs.class)
public abstract class ScreenTestBase<T extends Activity> {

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

    static final File CONTENT = new File("stubs/content");
    static final int DURATION = 30000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    /** The actions the screen's playlist manager ran, in order. */
    final List<String> managerRuns = new ArrayList<>();
    private final Class<T> screen;
    ContentServer server;
    ServiceController<AudioService> serviceController;
    AudioService service;
    ActivityController<T> controller;
    T activity;
    private int startId;

    ScreenTestBase(Class<T> screen) {
        this.screen = screen;
    }

    @Before
    public void setUpHost() {
        // The host's part: Robolectric's MediaPlayer knows every source, external storage is
        // mounted, and binding reaches a real AudioService.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves root in place of what was served. */
    void serve(File root) throws Exception {
        stopServer();
        server = PlaylistManagerTest.startServer(root);
    }

    void open() {
        managerRuns.clear();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        idle();
    }

    /** Runs the main looper and, as the host, hands each started service its intent. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            run(i);
        }
    }

    void run(Intent i) {
        String name = i.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            serviceController.withIntent(i).startCommand(0, ++startId);
        } else {
            if (name.endsWith("_PlaylistManager")) {
                managerRuns.add(i.getAction().replaceAll(".*\\.", ""));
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

    void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The player service goes away (its process ends); the screen stops, then comes back. */
    void stopAfterTheServiceWentAwayAndReturn() {
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        idle();
        assertEquals(List.of(connection), shadowOf(app).getBoundServiceConnections());
    }

    View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    /** The titles of the list's items, shown or not. */
    List<String> rows() {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    void tap(int position) {
        assertTrue(row(position).performClick());
        idle();
    }

    void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Moves the seek bar one key step on. */
    void stepOn(SeekBar seekBar) {
        assertTrue(seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        idle();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    void pick(int position, String title) {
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

    static Dialog infoDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) ? d : null;
    }

    /** Track info of a row, once its dialog shows: title, stream lines, description (null = hidden). */
    String[] trackInfo(int position) throws InterruptedException {
        return trackInfo(position, R.id.title_text, R.id.shoutcast_text, R.id.description_text);
    }

    /** The texts of those views of a row's track info (null = hidden); the dialog is closed with OK. */
    String[] trackInfo(int position, int... ids) throws InterruptedException {
        pick(position, "Track info");
        await(() -> infoDialog() != null);
        Dialog d = infoDialog();
        String[] info = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            info[i] = text(d, ids[i]);
        }
        answer(DialogInterface.BUTTON_POSITIVE);
        return info;
    }

    /** Presses that button of the latest dialog. */
    void answer(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static String text(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A line (android.R.id.text1 or text2) of a shown row. */
    String line(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
