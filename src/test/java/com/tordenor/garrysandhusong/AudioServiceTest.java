/*
 * Drives AudioService and SoundboardService directly, as the screens do. Each test builds the
 * service with a START intent, gets the instance through its binder and gives it a playlist. It
 * then sends play, pause and stop intents as start commands, idling the main looper after each.
 * Robolectric's MediaPlayer reports a 10 s track for every source except BAD, so playback, track
 * ends, seeks and errors happen in the looper time that elapse moves. Assertions read the
 * service's state getters, its audio-focus fields and the broadcasts it sent.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService driven as the screens drive them: bound with START, then start intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.tordenor.garrysandhusong.";
    private static final String SONG1 = "http://127.0.0.1:8765/audio/song1.mp3";
    private static final String SONG2 = "http://127.0.0.1:8765/audio/song2.mp3";
    /**
     * The one source the media info provider does not know; playing it must end in an error
     * broadcast.
     */
    private static final String BAD = "http://127.0.0.1:8765/audio/bad.mp3";
    /**
     * Track length in ms that the shadow player reports, so elapse(DURATION) plays one track to
     * its end.
     */
    private static final int DURATION = 10000;

    private Application app;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() {
        // The host's part: Robolectric's MediaPlayer knows every source but BAD.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD))
                ? null : new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        app = RuntimeEnvironment.getApplication();
    }

    private AudioService bind(Class<? extends AudioService> type, Playlist playlist) {
        // The same START intent goes to create and to onBind, with player type 0.
        Intent start = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(type, start).create();
        // The instance is reached through the binder's serviceReference, since Robolectric does
        // not bind it the way the system does.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        // Every test starts from index 0 with resume off, so no earlier position carries over.
        service.startIndex = 0;
        service.setResume(false);
        return service;
    }

    private AudioService bind(Playlist.RepeatMode repeat, String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
            // URLs starting with "http" are typed remote and the rest asset; for example
            // "tone1.wav" is an asset, and the other two items make the playlist stream.
            types[i] = urls[i].startsWith("http") ? "remote" : "asset";
        }
        // Descriptions are passed as an array of nulls, one per URL.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .expand(urls, titles, new String[urls.length], types).build();
        // The repeat mode is set on the playlist before binding, so the service starts with it.
        playlist.repeatMode = repeat;
        return bind(AudioService.class, playlist);
    }

    private void send(String action, Intent extras) {
        // A null extras intent becomes an empty one. Action and target class are then set on
        // whichever intent is used.
        Intent intent = (extras != null) ? extras : new Intent();
        intent.setAction(action).setClass(app, service.getClass());
        // Each command gets the next start id, as the system would give.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling after each command lets preparing, playing and their broadcasts finish before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Each matching broadcast must carry the default category and the app's package, or
            // the helper fails the test.
            if (intent.getAction().equals(P + "broadcast." + action)) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                assertEquals(app.getPackageName(), intent.getPackage());
                // String.valueOf turns extras into text, so an int position compares as "4000" and
                // a missing extra as "null".
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private static void elapse(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseResumeStop() {
        bind(Playlist.RepeatMode.OFF, "tone1.wav", SONG1, SONG2);
        // Index 1 is SONG1, a remote item; preparing and then playing are each broadcast once.
        play(1);
        assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Track 1"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, service.getCurrentPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getCurrentPlaylist().state);
        // AudioService's foreground notification id is 3; the soundboard uses 1, checked below.
        assertEquals("not the soundboard's id", 3, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(DURATION, service.getDuration());

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), null);
        assertTrue(service.isPlaying());
        // The track counts as streaming because its URL is remote.
        assertTrue(service.hasTrack() && service.isStreaming());

        send(service.getStopAction(), null);
        assertTrue(service.isIdle());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping gives up audio focus and leaves foreground.
        assertEquals(AudioService.AudioFocusState.UNFOCUSED, service.audioFocusState);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), broadcasts("STATE_CHANGED", "STATE"));
    }

    @Test
    public void seekToMovesThePosition() {
        bind(Playlist.RepeatMode.OFF, SONG1, SONG2);
        play(0);
        // seekTo is called directly; the idle afterwards delivers the POSITION_CHANGED broadcast.
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getPosition());
        assertEquals(List.of("4000"), broadcasts("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void rejectedItemSendsError() {
        bind(Playlist.RepeatMode.OFF, SONG1, BAD);
        play(1);
        assertEquals(List.of("Unable to play " + BAD), broadcasts("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isIdle());
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        // Starting on the last of two tracks: with ALL_TRACKS, its end wraps playback to index 0.
        bind(Playlist.RepeatMode.ALL_TRACKS, SONG1, SONG2);
        play(1);
        elapse(DURATION);
        assertEquals("last track wraps to the first", 0, service.getCurrentPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 0 starts track 0 again.
        elapse(DURATION);
        assertEquals(0, service.getCurrentPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, playback moves from 0 to 1, and the end of that last track stops the service.
        elapse(DURATION);
        assertEquals(1, service.getCurrentPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        elapse(DURATION);
        assertTrue("stops after the last track", service.isIdle());
        // Four track changes: the first play (1), the wrap (0), the repeat (0) and the advance
        // (1). The final stop adds none.
        assertEquals(List.of("1", "0", "0", "1"), broadcasts("TRACK_CHANGED", "TRACK_INDEX"));
    }

    @Test
    public void pauseAndResumeKeepThePosition() {
        bind(Playlist.RepeatMode.OFF, SONG1, SONG2);
        play(0);
        // Three seconds played, then five seconds paused, leaves the position at 3000.
        elapse(3000);
        send(service.getPauseAction(), null);
        elapse(5000);
        assertEquals(3000, service.getPosition());
        // Playing the same index resumes from 3000, so one more second gives 4000.
        play(0);
        elapse(1000);
        assertEquals("same track resumes", 4000, service.getPosition());
        play(1);
        assertEquals("another track starts from 0", 0, service.getPosition());
    }

    @Test
    public void focusIsRequestedLostAndReleased() {
        bind(Playlist.RepeatMode.OFF, SONG1, SONG2);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        play(0);
        assertEquals(AudioService.AudioFocusState.FOCUSED, service.audioFocusState);
        // The listener of the last focus request is the service's own focus manager, so calls on
        // it reach the service.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        assertSame(service.audioFocusManager, listener);

        // A transient loss pauses playback but keeps the focus.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        assertEquals("a transient loss keeps the focus", AudioService.AudioFocusState.FOCUSED, service.audioFocusState);
        play(0);
        // A permanent loss pauses and drops the focus, so the next play must request it again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.AudioFocusState.UNFOCUSED, service.audioFocusState);
        play(0);
        assertTrue(service.isPlaying());
        assertEquals("play asks again after a permanent loss", AudioService.AudioFocusState.FOCUSED, service.audioFocusState);
    }

    @Test
    public void soundboardPlaysAUrlAndActsOnIt() {
        // The soundboard is bound with no playlist; it takes its sound from a URL intent.
        bind(SoundboardService.class, null);
        String sb = P + "soundboard.action.";
        // A start with a null intent must leave the service idle.
        controller.withIntent(null).startCommand(0, ++startId);
        assertTrue("a null intent does nothing", service.isIdle());

        // The URL to play is carried as the intent's data.
        send(sb + "URL", new Intent().setData(Uri.parse(SONG1)));
        assertTrue(service.isPlaying());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        elapse(2000);
        assertEquals("the listener started the player", 2000, service.getPosition());
        // PLAY while a sound is playing restarts it from 0, unlike PLAY on a paused sound further
        // down.
        send(sb + "PLAY", null);
        assertEquals("PLAY while playing restarts", 0, service.getPosition());
        assertTrue(service.isPlaying());

        send(sb + "PAUSE", null);
        assertTrue(service.isPaused());
        // PAUSE_IF_PLAYING leaves a paused sound paused, and PLAY_IF_PAUSED resumes it.
        send(sb + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send(sb + "PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send(sb + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send(sb + "PLAY", null);
        assertTrue("PLAY resumes a paused sound", service.isPlaying());
        // STOP leaves the service idle and clears its track.
        send(sb + "STOP", null);
        assertTrue(service.isIdle());
        assertFalse(service.hasTrack());
    }
}
