/*
 * Downloads files on the IntentService's single worker thread, one queued intent at a time. Each
 * download writes to a .part file beside the target, checks the cancel set after every read, and
 * is renamed into place only once the whole body has arrived; a failure deletes the partial file.
 * The cancelled set is the only state shared between the main thread, which marks cancels in
 * onStartCommand, and the worker, which consumes them.
 */
package com.tordenor.garrysandhusong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, through TO_PATH.part, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A CANCEL request stops the download of its uri.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.tordenor.garrysandhusong.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.tordenor.garrysandhusong.FileDownloader.broadcast.";
    private static final String EXTRA = "com.tordenor.garrysandhusong.extra.";

    /**
     * Synchronized because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is marked at once, as the download it stops is running on the worker thread;
        // the request itself still goes through the queue, so it clears a mark no download took.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File target = new File(to);
        // An existing target is reported as downloaded without any network access unless OVERWRITE
        // is set, and no DOWNLOADING broadcast comes first.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastDownloaded(from, to, autoplay);
            return;
        }
        Intent downloading = broadcast("DOWNLOADING", from);
        downloading.putExtra(EXTRA + "TO_PATH", to);
        sendBroadcast(downloading);

        // Example: TO_PATH /x/a.mp3 downloads into /x/a.mp3.part, so the target never holds half a
        // file.
        File temp = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the
            // UNACCEPTABLE_MIME_TYPES check, so that list must hold lower-case types without
            // parameters.
            type = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + from);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read of up to 8192 bytes, so a cancel takes effect within
                    // one buffer. remove also consumes the mark, so it cannot stop a later
                    // download of the same uri.
                    if (cancelled.remove(from)) {
                        // The stream is closed before the part file is deleted; the finally block
                        // closes it again, which FileOutputStream allows.
                        out.close();
                        temp.delete();
                        sendBroadcast(broadcast("CANCELLED", from));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // The old target is deleted first because renameTo may fail onto an existing file.
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            broadcastDownloaded(from, to, autoplay);
        } catch (IOException e) {
            temp.delete();
            Intent error = broadcast("ERROR", from);
            // Falls back to toString when the exception has no message, so ERROR_MESSAGE is never
            // null.
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastDownloaded(String from, String to, boolean autoplay) {
        Intent intent = broadcast("DOWNLOADED", from);
        intent.putExtra(EXTRA + "TO_PATH", to);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast carries FROM_URI so receivers can match it to their request, and carries
     * CATEGORY_DEFAULT as well.
     */
    private static Intent broadcast(String name, String from) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", from);
        return intent;
    }
}
