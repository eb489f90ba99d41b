/*
 * Background service that loads the cache map from a file in the app's private files directory and
 * reports back by broadcast. It sends LOADED carrying the map, or ERROR when the file cannot be
 * read or its JSON does not parse into entries. Both broadcasts carry the requested file name so a
 * receiver can tell which load answered.
 */
package com.tordenor.garrysandhusong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map from the app's file FILENAME (JSON, as AudioCacheSaver writes it) and
 * broadcasts LOADED with the map as AUDIO_CACHE, or ERROR. A file not yet written gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.tordenor.garrysandhusong.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.tordenor.garrysandhusong.extra.FILENAME", filename);
        try {
            File file = new File(getFilesDir(), filename);
            AudioCacheMap map = new AudioCacheMap();
            // A missing file is not an error; the empty map is broadcast as LOADED.
            if (file.exists()) {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                FileInputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) json.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // IllegalArgumentException is caught because an unknown status name in the file
                // makes the enum lookup in fromJson throw it.
                map = AudioCacheMap.fromJson(new JSONObject(new String(json.toByteArray(), StandardCharsets.UTF_8)));
            }
            result.setAction("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.tordenor.garrysandhusong.extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // On error the broadcast carries no map extra.
            result.setAction("com.tordenor.garrysandhusong.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
