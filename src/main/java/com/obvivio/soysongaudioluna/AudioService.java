/*
 * Base for the playback services. play, skip and rewind all lead to startTrack, which gets audio
 * focus, replaces the AudioPlayer and begins asynchronous preparation. The player's callbacks and
 * the focus listener then drive setPlaybackState, which calls the subclass hooks.
 * updateNotification keeps the service in the foreground with buttons whose PendingIntents send
 * the subclass's action strings back to this class; stop releases everything and ends the service.
 * The static playlist is shared by all instances and replaced whenever the playlist manager loads
 * or expands one.
 */
package com.obvivio.soysongaudioluna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the playback services: the player, its state, audio focus, the foreground
 * notification and the playback commands.
 */
abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    enum PlaybackState { Stopped, Preparing, Playing, Paused, Completed }

    enum FocusState { LOST, GAINED }

    static final String EXTRA_TITLE = "com.obvivio.soysongaudioluna.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist that SKIP and REWIND move through, kept from the playlist manager.
     */
    static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.LOST;
    FocusListener focusListener;
    private String url;
    private String title = "";
    private String notificationText = "";
    /**
     * Counts started tracks; each successful start passes the next value, beginning at 1, to
     * onTrackInfo.
     */
    private long trackSerial;

    static void
    onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void
    onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    /**
     * Asks AudioManager for focus and reports changes to the service.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * The manager is fetched when the listener is built, so a FocusListener needs a service
         * that is already attached to its context, as it is in onCreate.
         */
        private final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        boolean
        requestFocus(AudioFocusRequest request)
        {
            return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean
        requestFocus(int streamType)
        {
            // Before Android O this listener is registered directly; from O on, focus goes through
            // the AudioFocusRequest from buildAudioFocusRequest instead.
            return this.audioManager.requestAudioFocus(this, streamType, getFocusGain()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean
        abandonFocus(AudioFocusRequest request)
        {
            return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean
        abandonFocus()
        {
            return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void
        onAudioFocusChange(int focusChange)
        {
            // All focus-loss codes are negative, so transient loss and ducking also pause; other
            // gains, such as AUDIOFOCUS_GAIN_TRANSIENT, are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                resumeOnFocusGain();
            }
            else if (focusChange < 0)
            {
                pauseOnFocusLoss();
            }
        }
    }

    protected abstract void onTrackInfo(String station, long serialNum);
    abstract int getStreamType();
    abstract int getFocusGain();
    protected abstract void onUrlSet(String url);
    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();
    abstract AudioFocusRequest buildAudioFocusRequest();
    abstract void resumeOnFocusGain();
    abstract void pauseOnFocusLoss();
    protected abstract void onPlaybackPaused();
    protected abstract void onPlaybackResumed();
    protected abstract void onPlaybackCompleted();
    protected abstract void onPlaybackReset();

    @Override
    public void
    onCreate()
    {
        super.onCreate();

        this.focusListener = new FocusListener();

        // Notification channels exist only from Android O, and the channel must exist before
        // updateNotification posts to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                                                                  getString(R.string.audio_service_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);

            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void
    onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    AudioAttributes
    getAudioAttributes()
    {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    String
    getTitle()
    {
        return this.title;
    }

    void
    setNotificationText(String text)
    {
        this.notificationText = text;
    }

    void
    setPlaybackState(PlaybackState state)
    {
        PlaybackState previous = this.playbackState;

        this.playbackState = state;

        // Only a move from Paused to Playing counts as a resume; Preparing to Playing fires no
        // hook, and entering Preparing fires none either.
        if (state == PlaybackState.Paused)
        {
            onPlaybackPaused();
        }
        else if (state == PlaybackState.Playing && previous == PlaybackState.Paused)
        {
            onPlaybackResumed();
        }
        else if (state == PlaybackState.Completed)
        {
            onPlaybackCompleted();
        }
        else if (state == PlaybackState.Stopped)
        {
            onPlaybackReset();
        }
    }

    /**
     * Posts the foreground notification with the current text, play or pause, and stop.
     */
    void
    updateNotification()
    {
        // The small icon shows the current state, while the action button offers the opposite
        // command.
        boolean playing = this.playbackState == PlaybackState.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(this.notificationText)
            .setOnlyAlertOnce(true);

        if (playing)
        {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), serviceIntent(getPauseAction()));
        }
        else
        {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play), serviceIntent(getPlayAction()));
        }

        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), serviceIntent(getStopAction()));

        // Because the id stays the same, each call replaces the posted notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent
    serviceIntent(String action)
    {
        // All actions share request code 0; they still get separate PendingIntents because their
        // actions differ.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Plays the intent's url, or the url already set; a paused player resumes.
     */
    void
    play(Intent intent)
    {
        // In order: a url that differs from the current one, or any url when there is no player,
        // starts a track. With no url and no player, the remembered url restarts. Otherwise a
        // Paused or Completed player resumes. Focus is requested last, so only when resuming
        // applies. Example: PLAY with the url already playing does nothing, and with a paused one
        // it resumes.
        String newUrl = intent.getDataString();

        if (newUrl != null && (this.player == null || !newUrl.equals(this.url)))
        {
            startTrack(newUrl, intent.getStringExtra(EXTRA_TITLE));
        }
        else if (this.player == null && this.url != null)
        {
            startTrack(this.url, this.title);
        }
        else if (this.player != null &&
                 (this.playbackState == PlaybackState.Paused || this.playbackState == PlaybackState.Completed) &&
                 requestFocus())
        {
            this.player.start();
            setPlaybackState(PlaybackState.Playing);
            updateNotification();
        }
    }

    private void
    startTrack(String trackUrl,
               String trackTitle)
    {
        // Without focus nothing changes: the old player, url and title stay as they were.
        if (!requestFocus())
        {
            return;
        }

        // The old player is freed before the new one is created, so two never play at once.
        releasePlayer();
        this.url = trackUrl;
        this.title = trackTitle != null ? trackTitle : "";
        this.player = new AudioPlayer(this);
        setPlaybackState(PlaybackState.Preparing);

        try
        {
            this.player.play(trackUrl);
            // The serial advances only when preparation starts without an exception.
            onTrackInfo(this.title, ++this.trackSerial);
        }
        catch (IOException | RuntimeException e)
        {
            // A bad data source or a failed prepare leaves no player and the Stopped state, which
            // fires onPlaybackReset.
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    private boolean
    requestFocus()
    {
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                          ? this.focusListener.requestFocus(buildAudioFocusRequest())
                          : this.focusListener.requestFocus(getStreamType());

        if (granted)
        {
            this.focusState = FocusState.GAINED;
        }

        return granted;
    }

    private void
    releasePlayer()
    {
        if (this.player != null)
        {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Pauses playback; with updateNotification the notification then offers play.
     */
    void
    pause(boolean updateNotification)
    {
        // Pausing needs a prepared player in the Playing state; in any other case the call does
        // nothing.
        if (this.playbackState == PlaybackState.Playing &&
            this.player != null &&
            this.player.supports(AudioPlayer.PlayerFeature.PAUSE))
        {
            this.player.pause();
            setPlaybackState(PlaybackState.Paused);

            if (updateNotification)
            {
                updateNotification();
            }
        }
    }

    void
    pauseIfPlaying()
    {
        if (this.playbackState == PlaybackState.Playing)
        {
            pause(true);
        }
    }

    void
    playIfPaused(Intent intent)
    {
        if (this.playbackState == PlaybackState.Paused)
        {
            play(intent);
        }
    }

    void
    skip()
    {
        moveInPlaylist(1);
    }

    void
    rewind()
    {
        moveInPlaylist(-1);
    }

    /**
     * Plays the track step places from the current one; past either end it wraps only when the
     * playlist repeats.
     */
    private void
    moveInPlaylist(int step)
    {
        Playlist current = playlist;

        // Without a playlist, or with an empty one, skip and rewind do nothing; the empty check
        // also keeps the modulo below from dividing by zero.
        if (current == null || current.tracks.isEmpty())
        {
            return;
        }

        int size = current.tracks.size();
        int index = current.indexOf(this.url) + step;

        if (index < 0 || index >= size)
        {
            if (!current.repeat)
            {
                return;
            }

            // Example with five tracks: skipping from index 4 gives 5, which wraps to 0; rewinding
            // from 0 gives -1, which wraps to (-1 + 5) % 5 = 4. Adding size first keeps the
            // remainder non-negative.
            index = (index + size) % size;
        }

        Playlist.Track track = current.tracks.get(index);

        startTrack(track.file, track.title);
    }

    void
    stop()
    {
        // Frees the player and fires onPlaybackReset, then gives up focus through the same API
        // version branch that requestFocus used, removes the notification and ends the service.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            this.focusListener.abandonFocus(buildAudioFocusRequest());
        }
        else
        {
            this.focusListener.abandonFocus();
        }

        this.focusState = FocusState.LOST;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Sets the url and title that the next PLAY without a url plays.
     */
    void
    setUrl(Intent intent)
    {
        String newUrl = intent.getDataString();

        // The same url keeps the current player. A different one stops it, so the next PLAY
        // without a url starts the new track through the second branch of play.
        if (newUrl != null && !newUrl.equals(this.url))
        {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            this.url = newUrl;
            this.title = intent.getStringExtra(EXTRA_TITLE) != null ? intent.getStringExtra(EXTRA_TITLE) : "";
            onUrlSet(newUrl);
        }
    }
}
