/*
 * doInBackground fetches the /7.html page at the root of a stream's host and parses its
 * comma-separated body into a ShoutcastInfo. onPostExecute then reports to the listener. A failure
 * leaves one of three codes in errorCode, which is passed on together with the stored url.
 */
package com.tordenor.garrysandhusong;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its station's /7.html page, whose body (tags aside) is
 * "current,status,peak,max,unique,bitrate,song title". On failure the listener hears
 * onDownloadFailed(url, code) and then onDownloaded(ShoutcastInfo.empty()).
 */
public class DownloadHandler extends TrackInfoTask<String, ShoutcastInfo> {

    public interface DownloadListener {
        void onDownloaded(ShoutcastInfo info);

        void onDownloadFailed(String url, int code);
    }

    /**
     * Codes passed to onDownloadFailed: -1 for a network or runtime failure, -2 for a reply other
     * than 200, and -3 for a body that does not parse.
     */
    static final int ERROR_IO = -1;
    static final int ERROR_HTTP = -2;
    static final int ERROR_FORMAT = -3;

    private final DownloadListener listener;
    /**
     * Kept from doInBackground so onPostExecute can name the url in a failure.
     */
    private String url;
    private int errorCode;

    public DownloadHandler(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            ShoutcastInfo info = parse(body.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_FORMAT;
            }
            return info;
        } catch (IOException | RuntimeException e) {
            Log.w("DownloadHandler", "no stream status for " + url, e);
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static ShoutcastInfo parse(String html) {
        // Tags are stripped first, and the split stops at 7 parts so commas in the song title stay
        // in the last field. Example: "<body>5,1,9,100,4,128,A, B</body>" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or any non-numeric count, rejects the whole page.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // info is null only on failure, and errorCode then holds the reason set in doInBackground.
        if (info != null) {
            listener.onDownloaded(info);
        } else {
            listener.onDownloadFailed(url, errorCode);
            listener.onDownloaded(ShoutcastInfo.empty());
        }
    }
}
