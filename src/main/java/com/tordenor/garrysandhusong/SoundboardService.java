/*
 * A soundboard playback service built on AudioService that turns intent actions into playback
 * calls. onStartCommand compares each incoming action with this class's action strings and calls
 * the matching method. If a clip is already playing, play seeks back to zero first. Audio focus is
 * transient with ducking allowed: API 26 and later use one cached AudioFocusRequest, and older
 * versions use the stream-based calls. audioFocusState records whether focus is held, so focus is
 * only requested when not already FOCUSED and only abandoned when FOCUSED.
 */
package com.tordenor.garrysandhusong;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService
        extends AudioService {

    /**
     * Built once and reused, so that abandoning focus passes the same request object that was used
     * to gain it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    // Restarts from the beginning when already playing
    @Override
    final void play(final Intent intent) {
        // The SEEK_TO capability check means players that cannot seek just go on to super.play
        // without rewinding.
        if ((playbackState == PlaybackState.Playing) && (playbackActions != null) && (playbackActions.supports(PlaybackActions.Action.SEEK_TO))) {
            playbackActions.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void setSource(String url, long seekTo) {
    }

    @Override
    final int getPlayNotificationId() {
        return 1;
    }
    @Override
    final int getPauseNotificationId() {
        return 2;
    }
    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    public final String getPlayAction() {
        // onStartCommand matches actions by exact string equality, so intents must carry these
        // strings unchanged.
        return "com.tordenor.garrysandhusong.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.tordenor.garrysandhusong.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.tordenor.garrysandhusong.soundboard.action.STOP";
    }
    @Override
    public final String getNextAction() {
        return "com.tordenor.garrysandhusong.soundboard.action.SKIP";
    }
    @Override
    public final String getPrevAction() {
        return "com.tordenor.garrysandhusong.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // GAIN_TRANSIENT_MAY_DUCK asks for short focus while other apps may lower their
            // volume. setWillPauseWhenDucked(true) sends ducking events to the listener instead of
            // having the system lower the volume. Delayed gain lets a request be granted later.
            // This Builder exists only on API 26 and later.
            audioFocusRequest
                    = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusManager)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state becomes UNFOCUSED only when abandoning succeeds, so after a failure it
            // stays FOCUSED and a later call tries again.
            if ((audioFocusState == AudioFocusState.FOCUSED) && (audioFocusManager != null)
                && (audioFocusManager
                .abandonFocus(
                    createAudioFocusRequest()))) {
                audioFocusState = AudioFocusState.UNFOCUSED;
            }
        } else {
            if ((audioFocusState == AudioFocusState.FOCUSED) && (audioFocusManager != null)
                && audioFocusManager.abandonFocus()) {
                audioFocusState = AudioFocusState.UNFOCUSED;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Null intents and unknown actions fall through and do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                rewind();
            } else if ("com.tordenor.garrysandhusong.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.tordenor.garrysandhusong.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.tordenor.garrysandhusong.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackPaused() {
    }
    @Override
    protected final void onPlaybackStopped() {
    }
    @Override
    protected final void onPlaybackCompleted() {
    }
    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The notification reads as the title followed by the localized playing text in
        // parentheses, for example "<title> (<playing>)".
        setNotificationText(getTitle() + " ("
            + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same pattern as releaseAudioFocus: ask only when not already FOCUSED, and set
            // FOCUSED only when the request is granted; older versions request focus for
            // STREAM_MUSIC.
            if ((audioFocusState != AudioFocusState.FOCUSED)
                && (audioFocusManager != null)
                && audioFocusManager.requestFocus(createAudioFocusRequest())) {
                audioFocusState = AudioFocusState.FOCUSED;
            }
        } else {
            if ((audioFocusState != AudioFocusState.FOCUSED)
                && (audioFocusManager != null)
                && (audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC))) {
                audioFocusState = AudioFocusState.FOCUSED;
            }
        }
    }
}
