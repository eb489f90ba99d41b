/*
 * Checks that SetRingtoneService, given a one-track item taken from an asset and a ringtone type,
 * copies the asset's bytes into a new audio row under that type's standard folder, makes the row
 * the type's default and broadcasts the set action. It also checks that a missing asset yields the
 * error broadcast instead. run builds the item, starts the service and returns the newest
 * broadcast's action.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService started with the extras the screens put. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extra keys and broadcast actions are this prefix plus a suffix, e.g. S + "RINGTONE_SET".
     */
    private static final String S = "com.tordenor.garrysandhusong.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String run(String asset, int type) {
        // One-element parallel arrays expand to a single-item playlist, and getItem(0) takes that
        // item.
        AudioItem item = new Playlist.PlaylistExpander("t", "T")
                .expand(new String[]{asset}, new String[]{"Tone"}, new String[]{""}, new String[]{"asset"})
                .build().getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item).putExtra(S + "AUDIO_FOLDER", "").putExtra(S + "RINGTONE_TYPE", type);
        // handleIntent runs the job synchronously, so its broadcast is already recorded when the
        // next line reads the list.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken because broadcasts from earlier runs in the same test stay
        // in the list.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() throws IOException {
        byte[] tone;
        try (InputStream in = app.getAssets().open("tone1.wav")) {
            tone = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        for (int i = 0; i < types.length; i++) {
            // The host's part: Robolectric has no MediaStore; its resolver numbers the insert and
            // the copy's stream is caught here.
            resolver.setNextDatabaseIdForInserts(i);
            // With the counter set to i, the test expects the insert to get row i + 1 (i = 0 gives
            // .../media/1), so the copy's stream is registered under that URI before the service
            // writes to it.
            Uri expected = Uri.parse("content://media/external_primary/audio/media/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            resolver.registerOutputStream(expected, copy);
            assertEquals(S + "RINGTONE_SET", run("tone1.wav", types[i]));
            assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(tone, copy.toByteArray());
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // The newest insert's relative_path must be the folder paired with the type by index,
            // e.g. TYPE_ALARM with DIRECTORY_ALARMS.
            assertEquals(folders[i], inserts.get(inserts.size() - 1).getContentValues().getAsString("relative_path"));
        }
    }

    @Test
    public void missingAssetEndsInError() {
        assertEquals(S + "ERROR", run("missing.wav", RingtoneManager.TYPE_ALARM));
        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
