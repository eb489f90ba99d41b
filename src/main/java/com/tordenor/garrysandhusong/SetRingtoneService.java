/*
 * Handles each intent on an IntentService worker thread. It opens the track's sound from the
 * assets or over HTTP, copies the bytes into the shared media collection under the ringtones,
 * notifications or alarms folder, and makes the new entry the device default for that sound type.
 * From API level Q on, the copy goes through a pending MediaStore entry; below that, it is written
 * as a file in the public folder and then registered. Every request ends with one broadcast,
 * limited to this app's package, that names success or error.
 */
package com.tordenor.garrysandhusong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound (an asset, or a remote file it downloads) into the public ringtones,
 * notifications or alarms collection and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for both the intent extras and the result actions.
     */
    private static final String PREFIX = "com.tordenor.garrysandhusong.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action, so any exception caught below leaves the broadcast reporting
        // failure.
        String action = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // An intent without a type defaults to a ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Uri uri = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this package keeps other apps from receiving the result.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    @SuppressWarnings("deprecation")
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.url).getLastPathSegment();
        // Falls back to audio/mpeg when the name's extension is unknown or isn't an audio type.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if ((mimeType == null) || !mimeType.startsWith("audio/")) {
            mimeType = "audio/mpeg";
        }
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Only the flag matching the requested type is set to true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // IS_PENDING 1 keeps the entry hidden while its bytes are written; the update to 0
                // below publishes it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // insert returns null when the provider refuses the entry.
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            // Below Q the file goes straight into the shared folder, created if absent, and is
            // then registered through its DATA path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            // The source stream is closed on every path, including when the insert or the copy
            // fails.
            in.close();
        }
    }

    /**
     * Asset items are read from the playlist folder (the url alone with no folder); other items
     * are downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset in a folder opens as folder/url: folder "sounds" and url "a.mp3" give
            // "sounds/a.mp3". A null or empty folder means the assets root.
            return getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.url : item.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        // Ten-second connect and read timeouts stop a stalled download from holding the worker
        // thread indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // On a status other than 200 the connection is released before the error; on success
            // the caller closes the returned stream.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
