/*
 * Owns one lazily created MediaPlayer and plays the current item of an attached Playlist or a
 * one-off url. Start commands with the PLAY, PAUSE, STOP, NEXT and PREV actions go to play, pause,
 * stop, skip and rewind. play, skip and rewind settle the playlist cursor and end in playCurrent,
 * which requests audio focus, broadcasts the track change and calls setSource, and that resets the
 * player and prepares it asynchronously. Once preparation ends the player starts, and onPrepared
 * marks the state Playing and raises the foreground notification; completion either advances the
 * playlist or stops. Each state change is copied into the playlist and broadcast within the app
 * package.
 */
package com.tordenor.garrysandhusong;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the items of a playlist, or a single url, with MediaPlayer. Screens bind to it with the
 * START action and drive it with start intents; it reports back through broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "com.tordenor.garrysandhusong.";
    /**
     * Read by play() and sent with TRACK_CHANGED. When the extra is absent, play() reads -1, which
     * means no requested index.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio";

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    enum AudioFocusState { FOCUSED, UNFOCUSED }

    /**
     * What a prepared player can do.
     */
    static class PlaybackActions {

        enum Action { SEEK_TO }

        private final MediaPlayer player;

        PlaybackActions(MediaPlayer mp) {
            player = mp;
        }

        boolean supports(Action action) {
            // Seeking is offered only when the player reports a positive duration, so a source
            // with no known length (MediaPlayer gives -1 or 0) cannot seek.
            return (action == Action.SEEK_TO) && (player.getDuration() > 0);
        }

        void seekTo(int ms) {
            player.seekTo(ms);
        }
    }

    class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Resolved through the enclosing service, so the manager must be built once the service
         * has its context, as onCreate does.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Android O and later route focus through a reusable AudioFocusRequest, whose listener is
         * this manager (see createAudioFocusRequest).
         */
        @TargetApi(Build.VERSION_CODES.O)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The pre-O path registers this manager directly as the focus listener for the given
         * stream.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only losses are handled. Regaining focus does not resume playback, and duck-able
            // losses are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss drops the focus; the next play requests it again.
                audioFocusState = AudioFocusState.UNFOCUSED;
                pauseIfPlaying();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // A transient loss leaves the state FOCUSED, so the next play does not ask for
                // focus again.
                pauseIfPlaying();
            }
        }
    }

    /**
     * Every write goes through setPlaybackState, which copies the value into playlist.state and
     * broadcasts it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Non-null only between a finished prepare and the next reset. getPosition, getDuration and
     * seekTo treat it as the sign that the player may be queried.
     */
    PlaybackActions playbackActions;
    /**
     * FOCUSED only after a granted request. requestAudioFocus and releaseAudioFocus skip the
     * system call when the state already agrees.
     */
    AudioFocusState audioFocusState = AudioFocusState.UNFOCUSED;
    AudioFocusManager audioFocusManager;

    /** Index play() uses when the intent has no TRACK_INDEX and the playlist has no cursor. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Built once on O+ and reused, so the abandon call passes the same request that was granted.
     */
    private AudioFocusRequest focusRequest;
    private String notificationText = "";
    private boolean resume;

    /**
     * Starts the prepared player before the overridable onPrepared hook runs, so an override
     * that does not call super still plays.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            // Created only after prepare, so position and duration queries never reach an
            // unprepared player.
            playbackActions = new PlaybackActions(mp);
            AudioService.this.onPrepared(mp);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any play, because requestAudioFocus does nothing while this is null.
        audioFocusManager = new AudioFocusManager();
        // Notification channels exist from Android O. updateNotification posts under CHANNEL_ID,
        // and low importance keeps those notifications silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // stop() resets the player and clears focus and notifications first; only then is the
        // player released and the release hook told.
        stop();
        if (player != null) {
            player.release();
            player = null;
            onPlaybackReleased();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Actions come from overridable getters built on PREFIX, and onStartCommand compares against
     * these getters, so a subclass can rename them.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    /**
     * The play notification is the foreground one. The pause notification uses its own id so
     * stopForeground can drop the first while the second stays.
     */
    int getPlayNotificationId() {
        return 3;
    }

    int getPauseNotificationId() {
        return 4;
    }

    /**
     * Plays the TRACK_INDEX item, else the playlist's cursor, else startIndex; the paused track
     * resumes.
     */
    void play(Intent intent) {
        // With no playlist, or an empty one, play can only resume whatever the player has paused.
        if ((playlist == null) || (playlist.size() == 0)) {
            if (playbackState == PlaybackState.Paused) {
                resumePlayback();
            }
            return;
        }
        // Example: an intent without TRACK_INDEX gives -1, so a playlist whose cursor is 2 plays
        // 2; if the cursor is also -1, startIndex is used.
        int index = (intent != null) ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (index < 0) {
            index = startIndex;
        }
        // An index the playlist rejects is dropped without any broadcast.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Asking for the paused track resumes it where it stopped. Any other index goes through
        // playCurrent and opens a fresh source.
        if ((playbackState == PlaybackState.Paused) && (index == playlist.getCurrentIndex())) {
            resumePlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    void pause(boolean fromUser) {
        // Only a Playing state with a player pauses. In Preparing, Paused or Stopped the call has
        // no effect.
        if ((playbackState == PlaybackState.Playing) && (player != null)) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            updateNotification();
            onPlaybackPaused();
        }
    }

    void stop() {
        if (player != null) {
            // reset() keeps the MediaPlayer object so openSource can reuse it; only onDestroy
            // releases it.
            player.reset();
        }
        // Cleared so that position and duration report -1 until the next prepare.
        playbackActions = null;
        setPlaybackState(PlaybackState.Stopped);
        // Focus, the foreground play notification and the separate pause notification are all
        // removed, so no notification outlives a stop.
        releaseAudioFocus();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getPauseNotificationId());
        onPlaybackStopped();
    }

    void skip() {
        // If advance reports no move, the current playback is left as it is.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        if ((playlist != null) && playlist.previous()) {
            playCurrent();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    /**
     * Resumes only from Paused; in any other state the intent is dropped.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Plays the intent's data url as a one-off sound, not through the overridable setSource.
     */
    void handleUrl(Intent intent) {
        // A data-less intent is ignored. The source bypasses the playlist, so no TRACK_CHANGED is
        // sent, yet the title shown after it prepares still comes from the playlist's current
        // item.
        String url = intent.getDataString();
        if (url != null) {
            requestAudioFocus();
            openSource(url, false);
        }
    }

    protected void setSource(String url, long seekTo) {
        AudioItem item = getCurrentItem();
        // The url is opened as an asset only when it is the current item's own url and that item
        // is an ASSET. Every source opened here starts from its beginning.
        openSource(url, (item != null) && item.isAsset() && url.equals(item.url));
    }

    /**
     * Empty hooks for subclasses. onUrlChanged runs after a source starts preparing; the others
     * run after pause, stop, completion and player release.
     */
    protected void onUrlChanged(String url) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackReleased() {
    }

    /**
     * Hook run once the player has started a prepared source.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached from preparedListener after start(), so Playing is set only once sound has
        // begun. The title broadcast and notification text come from the playlist's current item,
        // not from the prepared url.
        setPlaybackState(PlaybackState.Playing);
        String title = getTitle();
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
        setNotificationText(title);
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the playlist moves, so getCurrentItem still returns the finished
        // track there. A false advance stops playback, which also drops focus and notifications.
        onPlaybackCompleted();
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow.
        // stop() then resets the player out of its error state.
        sendError("Playback error (" + what + ", " + extra + ")");
        stop();
        return true;
    }

    /**
     * The player and the O+ focus request both use these attributes, so the two describe the same
     * media use.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest createAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusManager)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Skipped while focus is already held. A refused request leaves the state UNFOCUSED, and
        // the caller goes on to play anyway.
        if ((audioFocusState != AudioFocusState.FOCUSED) && (audioFocusManager != null)) {
            boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? audioFocusManager.requestFocus(createAudioFocusRequest())
                    : audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocusState = AudioFocusState.FOCUSED;
            }
        }
    }

    void releaseAudioFocus() {
        if ((audioFocusState == AudioFocusState.FOCUSED) && (audioFocusManager != null)) {
            boolean abandoned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? audioFocusManager.abandonFocus(createAudioFocusRequest())
                    : audioFocusManager.abandonFocus();
            // If the system refuses the abandon, the state stays FOCUSED and a later release tries
            // again.
            if (abandoned) {
                audioFocusState = AudioFocusState.UNFOCUSED;
            }
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        // Broadcast on every call, even when the state has not changed, and PLAYER_TYPE is always
        // 0.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification: in the foreground while playing, as a plain one while paused.
     */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .build();
        // Paused removes the foreground play notification and posts the pause one under its own
        // id; Playing does the reverse. In Preparing or Stopped the notification is built but not
        // shown.
        if (playbackState == PlaybackState.Paused) {
            stopForeground(true);
            manager.notify(getPauseNotificationId(), notification);
        } else if (playbackState == PlaybackState.Playing) {
            manager.cancel(getPauseNotificationId());
            startForeground(getPlayNotificationId(), notification);
        }
    }

    public String getTitle() {
        AudioItem item = getCurrentItem();
        // Never null: a missing item or a missing title gives an empty string.
        return ((item != null) && (item.title != null)) ? item.title : "";
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return (item != null) && item.isRemote();
    }

    public boolean hasTrack() {
        // A playing or paused source whose duration is -1 or 0 does not count as a track.
        return (isPlaying() || isPaused()) && (getDuration() > 0);
    }

    public int getPosition() {
        // Gives -1 before a prepare finishes and after stop. Whenever playbackActions is set,
        // player is non-null.
        return (playbackActions != null) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (playbackActions != null) ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Ignored before prepare. The broadcast carries the requested ms, not a position read back
        // from the player.
        if (playbackActions != null) {
            playbackActions.seekTo(ms);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Needs a non-null playlist with a valid cursor. play, skip, rewind and onCompletion call it
     * only after setting or moving that cursor.
     */
    private void playCurrent() {
        requestAudioFocus();
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setSource(playlist.getUrlAt(playlist.getCurrentIndex()), 0);
    }

    /**
     * Both callers check for Paused first, so the player has already been prepared and started.
     */
    private void resumePlayback() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification();
    }

    /**
     * Opens a source in a fresh or reset player: an asset of the playlist's folder, or a url.
     */
    private void openSource(String url, boolean asset) {
        // The player is created once with the shared listeners. Later calls reset it, dropping any
        // current source and returning it to the idle state where setDataSource is allowed.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Cleared at once so that no query reaches a player that is still preparing.
        playbackActions = null;
        try {
            if (asset) {
                String folder = playlist.folder;
                // Example: folder "songs" and url "a.mp3" open the asset "songs/a.mp3", while a
                // null or empty folder opens the url as given.
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + url : url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer leaves closing the descriptor to the caller, and it may be
                    // closed once setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(url);
            }
            player.setAudioAttributes(getAudioAttributes());
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared or
            // onError.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + url, e);
            sendError("Unable to play " + url);
            stop();
            return;
        }
        onUrlChanged(url);
    }

    private void sendError(String message) {
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        // Each broadcast is limited to this app's package and carries CATEGORY_DEFAULT, so
        // receivers filtering on that category still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
