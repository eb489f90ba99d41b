/*
 * Runs the playlist manager intent services one intent at a time under Robolectric and checks the
 * broadcasts they send, the status they report and the current playlist set and read through their
 * static methods. Each test gets a local content server over stubs/content, started in setUp and
 * stopped in tearDown. intent builds an action intent as the screens do, run pushes it through
 * create, handleIntent and destroy and returns what was broadcast, and assertBroadcast checks the
 * action, category and status extra. Tests seed the current playlist before EXPAND or SAVE,
 * because both work on it.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import contentserver.ContentServer;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The LOAD / EXPAND / SAVE jobs of the playlist managers, sent their intents as the screens send
 * them; the feed comes from the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every action, broadcast and extra name used below.
     */
    static final String P = "com.tordenor.garrysandhusong.";
    static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Name of the file in the app's files directory that EXPAND saves to and LOAD reads back.
     */
    static final String FILE = "Audio318752_playlist.json";
    static final String EP1 = "http://127.0.0.1:8765/audio/episode1.mp3";

    private Application app;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory the tests run in.
        server = startServer(new File("stubs/content"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Another build on the machine may hold the port for a moment. */
    static ContentServer startServer(File root) throws Exception {
        // Up to 101 bind attempts with 200 ms pauses, about 20 seconds in all, before the last
        // BindException is rethrown; any other exception propagates at once.
        for (int i = 0; ; i++) {
            try {
                return ContentServer.start(root);
            } catch (BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * An intent as the screens send it; arrays names the family whose four track arrays go with it,
     * and an EXPAND with a file name saves after expanding.
     */
    private Intent intent(Class<? extends IntentService> manager, String action, String fileName, String arrays) {
        // For Audio318752_PlaylistManager the family is Audio318752, which prefixes the action,
        // e.g. the EXPAND action becomes P + "Audio318752.PlaylistManager.action.EXPAND".
        String family = manager.getSimpleName().replace("_PlaylistManager", "");
        Intent intent = new Intent(P + family + ".PlaylistManager.action." + action, null, app, manager);
        // The file name goes in even when null, which is how a SAVE without a file name is
        // produced.
        intent.putExtra(EXTRA + "FILENAME", fileName);
        if (arrays != null) {
            String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
            String[] names = {"files", "titles", "descriptions", "types"};
            for (int i = 0; i < 4; i++) {
                // Each resource id is looked up by name, e.g. Audio318752_track_files;
                // getIdentifier yields 0 when no such array exists.
                intent.putExtra(EXTRA + kinds[i] + "_RES_ID",
                        app.getResources().getIdentifier(arrays + "_track_" + names[i], "array", app.getPackageName()));
            }
            // Only an EXPAND given a file name saves afterwards; expandOnAudio319216 passes null
            // and so sees no save.
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", fileName != null);
        }
        return intent;
    }

    /** Runs one intent through its manager service and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) throws Exception {
        // Clearing first means the returned list holds only what this one intent caused.
        shadowOf(app).clearBroadcastIntents();
        Class<? extends IntentService> manager = Class.forName(intent.getComponent().getClassName())
                .asSubclass(IntentService.class);
        // handleIntent runs onHandleIntent on the test thread, so all broadcasts are recorded when
        // this returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        // Copied so that a later clear does not empty the list already returned.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    /**
     * The storage key set here is what the expanded broadcast reports back as PLAYLIST_ID.
     */
    private static Playlist seed(String key) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.storageKey = key;
        return builder.build();
    }

    private static void assertBroadcast(Intent intent, String family, String what, String status) {
        assertEquals(P + family + ".PlaylistManager.broadcast." + what, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private List<Intent> expand318752() throws Exception {
        Audio318752_PlaylistManager.setCurrentPlaylist(seed("Audio318752/playlist"));
        return run(intent(Audio318752_PlaylistManager.class, "EXPAND", FILE, "Audio318752"));
    }

    @Test
    public void expandReplacesTheFeedByItsEpisodesAndSaves() throws Exception {
        List<Intent> sent = expand318752();

        // Exactly two broadcasts in order: the expansion, then the save the file name asked for.
        assertEquals(2, sent.size());
        assertBroadcast(sent.get(0), "Audio318752", "PLAYLIST_EXPANDED", null);
        assertEquals("Audio318752/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(sent.get(1), "Audio318752", "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio318752_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        Playlist expanded = Audio318752_PlaylistManager.getCurrentPlaylist();
        // Three items: the asset track at index 0, then the feed entry replaced by the feed's two
        // episodes, each carrying the feed's title, description, author, show and year.
        assertEquals(3, expanded.size());
        assertEquals("tone2.wav", expanded.getUrlAt(0));
        assertTrue(expanded.getItem(0).isAsset());
        AudioItem episode = expanded.getItem(1);
        assertEquals(EP1, episode.url);
        assertEquals(TrackType.REMOTE, episode.streamInfo);
        assertEquals("Episode 1", episode.title);
        assertEquals("The first episode.", episode.description);
        assertEquals("Stand-in Host", episode.artist);
        assertEquals("Stand-in Podcast", episode.album);
        assertEquals("2026", episode.year);
        assertEquals("http://127.0.0.1:8765/audio/episode2.mp3", expanded.getUrlAt(2));
        assertEquals("Episode 2", expanded.getItem(2).title);
    }

    @Test
    public void loadReadsAFreshFileAndReportsMissingAndStaleOnes() throws Exception {
        expand318752();
        Playlist saved = Audio318752_PlaylistManager.getCurrentPlaylist();
        // Clearing the current playlist makes the LOAD below the only source of what is checked
        // next.
        Audio318752_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> sent = run(intent(Audio318752_PlaylistManager.class, "LOAD", FILE, null));
        assertBroadcast(sent.get(0), "Audio318752", "PLAYLIST_LOADED", null);
        Playlist loaded = Audio318752_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match the saved one both as the same playlist and in content;
        // the album and the asset type check that item metadata survives the file.
        assertTrue(loaded.isSameAs(saved) && loaded.sameContent(saved));
        assertEquals("Stand-in Podcast", loaded.getItem(2).album);
        assertEquals(TrackType.ASSET, loaded.getItem(0).streamInfo);

        sent = run(intent(Audio318752_PlaylistManager.class, "LOAD", "missing.json", null));
        assertBroadcast(sent.get(0), "Audio318752", "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // Waiting 20 ms makes the file older than the 10 ms maximum age given below, so the load
        // is reported as STALE.
        Thread.sleep(20);
        Intent stale = intent(Audio318752_PlaylistManager.class, "LOAD", FILE, null);
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        sent = run(stale);
        assertBroadcast(sent.get(0), "Audio318752", "PLAYLIST_NOT_LOADED", "STALE");
        // A stale load leaves the previously loaded playlist current, the very same object.
        assertTrue(Audio318752_PlaylistManager.getCurrentPlaylist().isSameObject(loaded));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAMissingFileName() throws Exception {
        // SAVE writes whatever playlist is current, even one built from another family's arrays.
        Playlist playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio318630_track_files,
                R.array.Audio318630_track_titles, R.array.Audio318630_track_descriptions,
                R.array.Audio318630_track_types).build();
        Audio318752_PlaylistManager.setCurrentPlaylist(playlist);

        List<Intent> sent = run(intent(Audio318752_PlaylistManager.class, "SAVE", "saved.json", null));
        assertBroadcast(sent.get(0), "Audio318752", "PLAYLIST_SAVED", null);
        assertEquals("saved.json", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), "saved.json").length() > 0);

        // Without a file name the save fails with an ERROR broadcast and the ERROR_SAVING status.
        sent = run(intent(Audio318752_PlaylistManager.class, "SAVE", null, null));
        assertBroadcast(sent.get(0), "Audio318752", "ERROR", "ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio318752_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistEndsAsALoadingError() throws Exception {
        // The file holds text that is not a playlist; both managers must report ERROR_LOADING and
        // clear their loading flag afterwards.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        for (Class<? extends IntentService> manager : List.of(Audio318630_PlaylistManager.class, Audio319216_PlaylistManager.class)) {
            List<Intent> sent = run(intent(manager, "LOAD", "bad.json", null));
            assertBroadcast(sent.get(0), manager.getSimpleName().replace("_PlaylistManager", ""), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        }
        assertFalse(Audio318630_PlaylistManager.isLoading(app));
        assertFalse(Audio319216_PlaylistManager.isLoading(app));
    }

    @Test
    public void cancelAsTheExpansionStartsIsReportedOnceAsCancelled() throws Exception {
        Audio318752_PlaylistManager.setCurrentPlaylist(seed("Audio318752/playlist"));
        shadowOf(app).clearBroadcastIntents();
        IntentServiceController<Audio318752_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio318752_PlaylistManager.class, intent(Audio318752_PlaylistManager.class, "EXPAND", FILE, "Audio318752")).create();
        // Calling onStartCommand directly on the created service delivers the CANCEL before the
        // EXPAND already given to the controller is handled.
        manager.get().onStartCommand(intent(Audio318752_PlaylistManager.class, "CANCEL", null, null), 0, 1);
        manager.handleIntent().destroy();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A single broadcast: the cancel reported as CANCELLED_EXPANDING, with no expanded or
        // saved broadcast.
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "Audio318752", "ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio318752_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandOnAudio319216() throws Exception {
        Audio319216_PlaylistManager.setCurrentPlaylist(seed("Audio319216/playlist"));
        // A null file name means this EXPAND does not save.
        List<Intent> sent = run(intent(Audio319216_PlaylistManager.class, "EXPAND", null, "Audio319216"));

        assertBroadcast(sent.get(0), "Audio319216", "PLAYLIST_EXPANDED", null);
        assertEquals("Audio319216/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("http://127.0.0.1:8765/audio/song2.mp3", Audio319216_PlaylistManager.getCurrentPlaylist().getUrlAt(1));
        // The expanding flag is cleared once the job ends.
        assertFalse(Audio319216_PlaylistManager.isExpanding(app));
    }

}
