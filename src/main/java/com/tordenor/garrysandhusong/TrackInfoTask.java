package com.tordenor.garrysandhusong;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches. Each task hands its result to its listener in onPostExecute, on
 * the main thread; a cancelled task calls back nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
