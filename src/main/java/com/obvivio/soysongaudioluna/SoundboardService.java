/*
 * A soundboard playback service built on AudioService. onStartCommand routes each intent by its
 * action string to play, pause, skip, stop, rewind, setUrl or the conditional play and pause
 * methods. The service plays on the music stream and uses transient audio focus. On API 26 and
 * later it uses one cached AudioFocusRequest that allows ducking but asks to pause when ducked. A
 * receiver, registered in onCreate and removed in onDestroy, turns the audio-becoming-noisy
 * broadcast into a PAUSE intent that goes straight to onStartCommand.
 */
package com.obvivio.soysongaudioluna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * SoundboardService: Handle sound playback and controls.
 */
public class SoundboardService extends AudioService
{
	/**
	 * Built lazily once, so requestFocus and abandonFocus below get the same request object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// This intent is never broadcast; it is handed straight to onStartCommand, which
				// reads only its action and so calls pause(true).
				final Intent pauseSoundboard = new Intent("com.obvivio.soysongaudioluna.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseSoundboard.putExtra("com.obvivio.soysongaudioluna.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseSoundboard, 0, 0);
			}
		}
	};

	/**
	 * Pressing the same sound again while it plays seeks back to zero before super.play runs, so
	 * the sound restarts instead of being ignored.
	 */
	@Override
    void play(final Intent intent) {
		// Rewind if already playing - allows multiple press support.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerFeature.SEEK_TO))
			player.seekTo(0);

		super.play(intent);
	}

	@Override
	protected final void onTrackInfo(final String station, final long serialNum)
	{}


	@Override
	final int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Pre-O focus gain; the API 26+ request below asks for AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
     * instead.
     */
    @Override
    final int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

	@Override
	protected final void onUrlSet(final String url)
	{
	}

	/**
	 * These action strings must match the ones onStartCommand compares against.
	 */
	@Override
	public final String getPlayAction() {
		return "com.obvivio.soysongaudioluna.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.obvivio.soysongaudioluna.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.obvivio.soysongaudioluna.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.obvivio.soysongaudioluna.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.obvivio.soysongaudioluna.soundboard.action.REWIND";
	}

	/**
	 * AudioFocusRequest.Builder exists only on API 26+, and both callers here reach this method
	 * only under that version check.
	 */
	@Override
	final AudioFocusRequest buildAudioFocusRequest() {
		if (audioFocusRequest == null) {
			audioFocusRequest =
				new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}

		return audioFocusRequest;
	}

	@Override
	final void resumeOnFocusGain() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is requested only from LOST, and the state becomes GAINED only when the
			// request returns true. On failure it stays LOST, so a later call tries again.
			if (focusState == FocusState.LOST && focusListener != null && focusListener.requestFocus(buildAudioFocusRequest()) == true)
				focusState = FocusState.GAINED;
		}
		else if (focusState == FocusState.LOST && focusListener != null && focusListener.requestFocus(getStreamType()) == true)
			focusState = FocusState.GAINED;
	}

	// Gets called when you "bind to" the service
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Registered on the application context, so onDestroy must unregister on that same
			// context. Any exception here is swallowed and the service starts without noisy
			// handling.
			getApplicationContext().registerReceiver(
				noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (final Exception e) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which this catch absorbs.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (final Exception e) {}
	}


	// media player callback: prepared (i.e., indicates we can start playback)
	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		// The player is ready, so the state becomes Playing and the notification shows the title
		// with the playing label.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}


	// Called every time a client starts the service by calling startService
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an action that matches none of these branches does nothing.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.obvivio.soysongaudioluna.soundboard.action.PLAY".equals(action))
				play(intent);
			else if ("com.obvivio.soysongaudioluna.soundboard.action.PAUSE".equals(action))
				pause(true);
			else if ("com.obvivio.soysongaudioluna.soundboard.action.SKIP".equals(action))
				skip();
			else if ("com.obvivio.soysongaudioluna.soundboard.action.STOP".equals(action))
				stop();
            else if ("com.obvivio.soysongaudioluna.soundboard.action.REWIND".equals(action))
                rewind();
			else if ("com.obvivio.soysongaudioluna.soundboard.action.URL".equals(action)) // CMD: Set url
				setUrl(intent);
			else if ("com.obvivio.soysongaudioluna.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.obvivio.soysongaudioluna.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}

		// After the system kills the service, it is not recreated unless new start commands are
		// pending.
		return START_NOT_STICKY;
	}

    @Override
	protected final void onPlaybackPaused() {
    }

	@Override
	protected final void onPlaybackResumed() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

    @Override
	protected final void onPlaybackReset() {
    }

	@Override
	final void pauseOnFocusLoss() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Mirrors resumeOnFocusGain: focus is abandoned unless already LOST, and the state
			// becomes LOST only when abandoning succeeds.
			if (focusState != FocusState.LOST && focusListener != null && focusListener.abandonFocus(buildAudioFocusRequest()) == true)
				focusState = FocusState.LOST;
		}
		else if (focusState != FocusState.LOST && focusListener != null && focusListener.abandonFocus() == true)
				focusState = FocusState.LOST;
	}
}
