package com.tordenor.garrysandhusong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * PLACEHOLDER of issue 3, only so that Playlist compiles on its own: the real AudioService comes
 * with issue 4, and replaces this file whole on merge.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Playing, Preparing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
