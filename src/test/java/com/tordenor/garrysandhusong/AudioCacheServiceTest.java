/*
 * Checks the audio cache's jobs: download, download again, delete, and save/load of its state,
 * plus the parcelable map behind it. Each test starts AudioCacheService with an intent whose
 * action and extras are spelled from the package prefix. It then runs the helper service the cache
 * queued by hand and idles the main looper. Results come from the service's getters, from files
 * compared byte for byte with those the local ContentServer serves, and from the shadow
 * application's broadcasts, filtered by action. setUp mounts external storage and starts the
 * server; tearDown stops it.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.tordenor.garrysandhusong.CacheItem.CacheState;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The cache jobs run as the screens' fallbacks start them: AudioCacheService gets its own intents,
 * and each helper service it starts is run here as the system would run it, its broadcasts being
 * delivered by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The package prefix for action and extra names. Intents are built from strings, so it must
     * match what the service reads.
     */
    private static final String P = "com.tordenor.garrysandhusong.";
    private static final String SONG1 = "http://127.0.0.1:8765/audio/song1.mp3";
    private static final String SONG2 = "http://127.0.0.1:8765/audio/song2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric's external storage is a temp folder that reports "removed" until the host
        // mounts it, as a device with storage does.
        assertEquals(Environment.MEDIA_REMOVED, Environment.getExternalStorageState());
        // With storage mounted, the cache can write its target files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent command(String action, String extra, String value) {
        // For example, command("DELETE", "FROM_URI", url) gives the action prefix +
        // "AudioCache.action.DELETE" with the extra prefix + "extra.FROM_URI".
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private static Intent download(String from, boolean overwrite) {
        // With overwrite false, a file already in the cache is kept, as one test shows.
        return command("DOWNLOAD", "FROM_URI", from).putExtra(P + "extra.OVERWRITE", overwrite);
    }

    private AudioCacheService start(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1. Later
        // commands to the same instance use ids 2 and 3 through onStartCommand.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the next helper service the cache started, then delivers what it broadcast. */
    private void runStartedService() {
        // Takes the oldest queued service start; the null check fails the test when the cache
        // queued no helper.
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull(next);
        Class<? extends IntentService> type;
        try {
            // The helper's class comes from the intent's component. asSubclass throws if that
            // class is not an IntentService.
            type = Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            // A missing class becomes a test failure with the cause kept.
            throw new AssertionError(e);
        }
        // handleIntent runs the helper's work synchronously on the test thread, and destroy ends
        // it as the system would.
        Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
        // Idling afterwards delivers what the helper broadcast, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // The shadow keeps every broadcast sent so far in the test, in send order, so the result
        // keeps that order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private List<String> statusBroadcasts(String from) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts(P + "AudioCache.broadcast.STATUS_CHANGE")) {
            // Only status changes whose FILE extra equals the given URL count, so statuses of
            // other downloads in the same test are left out.
            if (from.equals(intent.getStringExtra(P + "extra.FILE"))) statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return statuses;
    }

    private static byte[] served(String name) throws Exception {
        // Reads the expected bytes from the audio folder the local server serves, by a path
        // relative to the working directory.
        return Files.readAllBytes(new File("stubs/content/audio/" + name).toPath());
    }

    private AudioCacheService downloaded(String from) {
        // A plain first download: overwrite is off and the single queued helper is run at once.
        AudioCacheService cache = start(download(from, false));
        runStartedService();
        return cache;
    }

    @Test
    public void downloadStoresTheServedFileAndMarksItSaved() throws Exception {
        AudioCacheService cache = downloaded(SONG1);

        assertArrayEquals(served("song1.mp3"), Files.readAllBytes(new File(cache.getTargetPath(SONG1)).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(SONG1));
        assertTrue(cache.getItem(SONG1).saved);
        // The three statuses arrive in this order for one successful download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusBroadcasts(SONG1));
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.DOWNLOADED").size());
    }

    @Test
    public void downloadOfAnUnservedPathEndsInErrorWithTheMessage() {
        // A path the server does not have, so the download gets a 404.
        String missing = "http://127.0.0.1:8765/audio/missing.mp3";
        AudioCacheService cache = downloaded(missing);

        assertEquals(CacheState.ERROR, cache.getStatus(missing));
        assertFalse(cache.isCached(missing));
        // The first error broadcast carries the HTTP status in its message.
        assertTrue(broadcasts(P + "AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(cache.getTargetPath(missing)).exists());

        // A page served in place of audio is refused too, and leaves neither file nor part file.
        String page = "http://127.0.0.1:8765/7.html";
        // The same cache instance takes a second command, with start id 2.
        cache.onStartCommand(download(page, false), 0, 2);
        runStartedService();
        assertEquals(CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getTargetPath(page)).exists());
        assertFalse(new File(cache.getTempPath(page)).exists());
    }

    @Test
    public void downloadAgainKeepsTheFileUnlessOverwriteIsAsked() throws Exception {
        AudioCacheService cache = downloaded(SONG1);
        File target = new File(cache.getTargetPath(SONG1));
        // Three bytes are written over the downloaded file, so it shows whether a later download
        // replaced it.
        Files.write(target.toPath(), new byte[] {1, 2, 3});

        cache.onStartCommand(download(SONG1, false), 0, 2);
        // Without overwrite, no helper is queued at all.
        assertNull(shadowOf(app).getNextStartedService());
        // The cache answers READY with one ALREADY_IN_CACHE broadcast and leaves the file's bytes
        // alone.
        assertEquals(CacheState.READY, cache.getStatus(SONG1));
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));

        // With overwrite asked, the helper runs and the served bytes replace the three written
        // ones.
        cache.onStartCommand(download(SONG1, true), 0, 3);
        runStartedService();
        assertArrayEquals(served("song1.mp3"), Files.readAllBytes(target.toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(SONG1));
    }

    @Test
    public void deleteRemovesTheFileAndItsSavedMark() {
        AudioCacheService cache = downloaded(SONG1);
        File target = new File(cache.getTargetPath(SONG1));
        // Async tasks then run inline on the calling thread, so the delete has finished once the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        cache.onStartCommand(command("DELETE", "FROM_URI", SONG1), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(target.exists());
        assertFalse(cache.isCached(SONG1));
        // After the delete, the status goes back to READY instead of a download state.
        assertEquals(CacheState.READY, cache.getStatus(SONG1));
        assertEquals(target.getPath(), broadcasts(P + "AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void saveThenLoadInANewServiceBringsTheItemsBack() {
        AudioCacheService cache = downloaded(SONG1);
        // A second item, queued with no file, checks that states without a download survive the
        // save too.
        cache.setStatus(SONG2, CacheState.QUEUED);
        cache.onStartCommand(command("SAVE_CACHE", "FILENAME", "cache.json"), 0, 2);
        runStartedService();
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.SAVED").size());

        // A new service instance loads the file, so everything it knows comes from the saved
        // state.
        AudioCacheService loaded = start(command("LOAD_CACHE", "FILENAME", "cache.json"));
        runStartedService();

        assertEquals(1, broadcasts(P + "AudioCache.broadcast.LOADED").size());
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(SONG1));
        assertTrue(loaded.isCached(SONG1));
        // The target path loaded for the first song equals the one the first service computed.
        assertEquals(cache.getTargetPath(SONG1), loaded.getTargetPath(SONG1));
        assertEquals(CacheState.QUEUED, loaded.getStatus(SONG2));
        assertFalse(loaded.isCached(SONG2));
    }

    @Test
    public void theMapSurvivesAParcelRoundTripWithoutItsListener() {
        AudioCacheMap map = new AudioCacheMap();
        // Progress is stored with the status, and 100 is read back after the round trip.
        map.setProgressStatus(SONG1, 100, CacheState.DOWNLOADED);
        map.setTargetPath(SONG1, "/cache/a.mp3");
        map.setSaved(SONG1, true);
        map.setStatus(SONG2, CacheState.ERROR);
        final List<String> heard = new ArrayList<String>();
        // Records every status change the map reports, to check later whether the copy still calls
        // it.
        map.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String from, CacheState status) {
                heard.add(from);
            }
        });

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start, so the creator reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy has been read from it.
        parcel.recycle();

        assertTrue(copy.isCached(SONG1));
        assertEquals(CacheState.DOWNLOADED, copy.getStatus(SONG1));
        assertEquals("/cache/a.mp3", copy.getTargetPath(SONG1));
        assertEquals(100, copy.getItem(SONG1).progress);
        assertEquals(CacheState.ERROR, copy.getStatus(SONG2));
        assertFalse(copy.isCached(SONG2));
        // A status change on the copy reaches no listener, so the listener does not travel in the
        // parcel.
        copy.setStatus(SONG1, CacheState.READY);
        assertTrue(heard.isEmpty());
    }
}
