/*
 * Drives SoundboardService under Robolectric the way the app reaches it. Setup starts the
 * Dashboard launcher, taps its first tile, and runs the resulting PLAY intent through Host to get
 * the service instance. Each test then sends further action intents through send() and checks the
 * playback state, the player, the notification text or audio focus. All tests share the app and
 * service fields from setup, so each one begins with "Low Tone" already playing. The media info
 * registered for every sound file is what lets the shadow players prepare and advance.
 */
package com.obvivio.soysongaudioluna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    /**
     * Every command intent's action is this prefix plus a verb, so send("SKIP") targets the action
     * ending in "SKIP".
     */
    private static final String ACTION = "com.obvivio.soysongaudioluna.soundboard.action.";

    private Application app;
    private SoundboardService service;

    @Before
    public void startLauncherAndTapFirstTile() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        // The host's decoder: each sound is a second long and prepares at once.
        for (String file : app.getResources().getStringArray(R.array.sound_files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        // Runs the services the launcher started while it was created, so the next started service
        // read below is the one the tile tap requested.
        Host.runStartedServices();
        dashboard.getRecyclerView().getChildAt(0).performClick();

        // The shadow hands out started intents in order and removes each one it returns.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "PLAY", play.getAction());
        assertEquals("Low Tone", play.getStringExtra(AudioService.EXTRA_TITLE));
        // Keeps the service instance that handled the tap, so the tests can read its fields
        // directly.
        service = Host.run(play);
        // Lets posted work run, including the zero-delay preparation, so playback has reached
        // Playing before any test starts.
        Host.idle();
    }

    private void send(String action) throws Exception
    {
        // Every command takes the tap's path: an explicit intent with no data, run by Host and
        // then idled so its effects have settled before the caller asserts.
        Host.run(new Intent(ACTION + action, null, app, SoundboardService.class));
        Host.idle();
    }

    private String notificationText()
    {
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the first posted notification, or null when none is showing, such as after STOP.
        Notification notification = shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
        // The text joins the title and the state, for example "Low Tone (Playing)".
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void tileTapPlaysWithNotificationAndPlayAgainRewinds() throws Exception
    {
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("Low Tone (Playing)", notificationText());
        assertEquals(AudioManager.STREAM_MUSIC, service.getAudioAttributes().getVolumeControlStream());

        // Advancing 300 ms of the 1000 ms track moves the position past 0, so the check after PLAY
        // can tell a rewind from no change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(service.player.mediaPlayer).getCurrentPositionRaw() > 0);
        send("PLAY");
        assertEquals(0, shadowOf(service.player.mediaPlayer).getCurrentPositionRaw());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void pauseAndResumeCommandsFollowTheState() throws Exception
    {
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertFalse(service.player.mediaPlayer.isPlaying());
        // Sent while already paused, this must leave the state at Paused.
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.mediaPlayer.isPlaying());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void skipAndRewindMoveThroughTheLauncherPlaylist() throws Exception
    {
        send("SKIP");
        assertEquals("High Tone", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        // The playlist doesn't repeat: skipping past its end keeps the last track.
        send("SKIP");
        assertEquals("High Tone", service.getTitle());
        // REWIND goes back to "Low Tone", and the check is made through the notification, which
        // must also show the Playing state again.
        send("REWIND");
        assertEquals("Low Tone (Playing)", notificationText());
    }

    @Test
    public void stopEndsPlaybackAndRemovesTheNotification() throws Exception
    {
        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // STOP releases the player, so the field is null and not just idle.
        assertNull(service.player);
        assertNull(notificationText());
    }

    @Test
    public void focusLossGivesFocusUpAndAGainAsksForItAgain()
    {
        AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is called directly instead of through AudioManager. assertSame only holds
        // if buildAudioFocusRequest returns the same request object on every call.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.FocusState.LOST, service.focusState);
        assertSame(service.buildAudioFocusRequest(), shadowOf(audioManager).getLastAbandonedAudioFocusRequest());

        // The request recorded before the gain. assertNotSame below then proves that regaining
        // focus recorded a new request call.
        Object playRequest = shadowOf(audioManager).getLastAudioFocusRequest();
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.FocusState.GAINED, service.focusState);
        assertNotSame(playRequest, shadowOf(audioManager).getLastAudioFocusRequest());
    }

    @Test
    public void becomingNoisyPauses()
    {
        // The service's receiver must turn this broadcast into a pause once the looper runs.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void bindReturnsTheServiceAndUnknownOrNullIntentsChangeNothing() throws Exception
    {
        assertSame(service, ((ServiceBinder<?>)service.onBind(new Intent())).getService());
        send("UNKNOWN");
        // A null intent with flags 0 and start id 1 must not throw and, like the unknown action,
        // must leave playback and the notification unchanged.
        service.onStartCommand(null, 0, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("Low Tone (Playing)", notificationText());
    }

    @Test
    public void intentReceiverIgnoresBroadcasts()
    {
        // An explicit broadcast to the receiver must start no service and leave playback as it
        // was.
        app.sendBroadcast(new Intent(app, SoundboardIntentReceiver.class));
        Host.idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
    }
}
