/*
 * Wraps one MediaPlayer for AudioService. play sets the attributes and listeners and prepares
 * asynchronously; onPrepared marks the player prepared, starts playback and hands off to the
 * service; onCompletion reports Completed. An instance is single-use, since release frees its
 * MediaPlayer.
 */
package com.obvivio.soysongaudioluna;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one url with a MediaPlayer, starting once it is prepared.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    enum PlayerFeature { SEEK_TO, PAUSE }

    private final AudioService service;
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;

    AudioPlayer(AudioService service)
    {
        this.service = service;
    }

    void
    play(String url) throws IOException
    {
        this.mediaPlayer.setAudioAttributes(this.service.getAudioAttributes());
        // The listeners are set before prepareAsync so the prepared callback cannot be missed.
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setDataSource(this.service, Uri.parse(url));
        this.mediaPlayer.prepareAsync();
    }

    /**
     * Seeking and pausing are only possible once the media is prepared.
     */
    boolean
    supports(PlayerFeature feature)
    {
        return this.prepared;
    }

    void
    seekTo(int msec)
    {
        this.mediaPlayer.seekTo(msec);
    }

    void
    start()
    {
        this.mediaPlayer.start();
    }

    void
    pause()
    {
        this.mediaPlayer.pause();
    }

    void
    release()
    {
        // Clearing the flag makes supports report false after release, so the service won't pause
        // a freed player.
        this.prepared = false;
        this.mediaPlayer.release();
    }

    @Override
    public void
    onPrepared(MediaPlayer mediaPlayer)
    {
        this.prepared = true;
        mediaPlayer.start();
        this.service.onPrepared(mediaPlayer);
    }

    @Override
    public void
    onCompletion(MediaPlayer mediaPlayer)
    {
        // The player is not released, so a later PLAY can start it again.
        this.service.setPlaybackState(AudioService.PlaybackState.Completed);
    }
}
