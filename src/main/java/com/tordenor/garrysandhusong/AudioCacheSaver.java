/*
 * Background service that writes the given cache map as UTF-8 JSON to a file in the app's private
 * files directory, replacing any earlier contents. It broadcasts SAVED, or ERROR when no map was
 * given or writing fails; both broadcasts carry the file name.
 */
package com.tordenor.garrysandhusong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME as JSON and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.tordenor.garrysandhusong.extra.AUDIO_CACHE");
        // The action starts as SAVED and is switched to ERROR only in the catch block.
        Intent result = new Intent("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.tordenor.garrysandhusong.extra.FILENAME", filename);
        try {
            // A missing map is turned into an IOException so it takes the same error path as a
            // failed write.
            if (map == null) throw new IOException("No cache map given");
            byte[] json = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
            FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            try {
                out.write(json);
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            result.setAction("com.tordenor.garrysandhusong.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
