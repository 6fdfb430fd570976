/*
 * Tests the entry points other than the launcher's tabs: the preview activity, the boot receiver
 * and the audio player. The audio tests register a track length and a preparation delay for the
 * server's sample file with ShadowMediaPlayer, so the player can prepare without real decoding.
 * Lifecycle, key and error events are then driven through Robolectric's controller and shadows.
 * Private player fields are read with ReflectionHelpers.
 */
package ch.garvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.garvavan.ui.PreviewActivity;

import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.audio.AudioPlayerActivity;
import com.ixtanix.android.vdarsdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class EntryPointsTest extends AppTestSupport {

    @Test
    public void previewActivityPresentsItsModel() {
        Intent intent = new Intent(app(), PreviewActivity.class).putExtra("model", "ctx_park");
        Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        // The SDK controller logs the context it previews, which comes from the "model" extra.
        assertTrue(ShadowLog.getLogsForTag("VDARSDKController").stream().anyMatch(l -> l.msg.equals("previewing context ctx_park")));
        Robolectric.buildActivity(PreviewActivity.class).setup();
        // An intent without the model extra must not lead to previewing a null context.
        assertTrue(ShadowLog.getLogsForTag("VDARSDKController").stream().noneMatch(l -> l.msg.equals("previewing context null")));
    }

    @Test
    public void bootStartsTheSdkOnce() {
        new StartSDKReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        VDARSDKController sdk = VDARSDKController.getInstance();
        assertNotNull(sdk);
        // A second boot broadcast must keep the existing SDK controller, so both calls see the
        // same instance.
        new StartSDKReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertSame(sdk, VDARSDKController.getInstance());
    }

    @Test
    public void audioPlayerPlaysFromOffsetAndTimestampShowsRemainingTimeImageAndVolume() {
        String audio = server.url() + "audio/sample.wav";
        // MediaInfo(60000, 0) gives a 60-second track that prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Offset 1000 ms and a timestamp 5.5 s in the past put the playback point at 6.5 s. The
        // countdown then expects 60 − 6.5 = 53.5 s left, shown as "-00:53".
        Intent intent = new Intent(app(), AudioPlayerActivity.class)
                .putExtra(AudioPlayerActivity.AUDIO_URL_KEY, audio)
                .putExtra(AudioPlayerActivity.IMAGE_URL_KEY, server.url() + "images/hunt.png")
                .putExtra(AudioPlayerActivity.TITLE_KEY, "Gedicht")
                .putExtra(AudioPlayerActivity.OFFSET_KEY, 1000)
                .putExtra(AudioPlayerActivity.TIMESTAMP_KEY, System.currentTimeMillis() - 5500);
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        AudioPlayerActivity player = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gedicht", ((TextView) player.findViewById(R.id.Title)).getText().toString());
        // Without a description extra that view is not in the hierarchy at all, so findViewById
        // gives null.
        assertNull("no description extra", player.findViewById(R.id.TextDescription));
        waitFor(() -> "-00:53".equals(((TextView) player.findViewById(R.id.TimerView)).getText().toString()));
        waitFor(() -> ((ImageView) player.findViewById(R.id.ImageDescription)).getDrawable() != null);

        AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 3, the volume-up key must be consumed and move the bar one step, to
        // 4.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, ((SeekBar) player.findViewById(R.id.VolumeBar)).getProgress());
        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertTrue(media.isPlaying());
        // Pausing the activity must pause playback, and resuming must restart it.
        controller.pause();
        assertTrue(!media.isPlaying());
        controller.resume();
        assertTrue(media.isPlaying());
    }

    /** An audio the player is still preparing for half a second after it starts. */
    private static Intent slowlyPreparedAudio() {
        String audio = server.url() + "audio/sample.wav";
        // Same 60-second length, but preparation takes 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 500));
        return new Intent(app(), AudioPlayerActivity.class).putExtra(AudioPlayerActivity.AUDIO_URL_KEY, audio);
    }

    @Test
    public void audioPlayerLeftBeforePlaybackStartsFromItsOffsetOnReturn() {
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class, slowlyPreparedAudio()).setup();
        // The activity is left and re-entered while preparation is still pending. Idling one
        // second then lets the 500 ms preparation finish.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long seekedTo = ReflectionHelpers.getField(controller.get(), "mTotalOffset");
        // The offset sought on return must lie within 5000 ms of zero, and playback must be
        // running.
        assertTrue(String.valueOf(seekedTo), Math.abs(seekedTo) < 5000);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(controller.get(), "mMediaPlayer")).isPlaying());
    }

    @Test
    public void audioPlayerReleasesItsPlayerAndClosesWhenTheSourceFails() {
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, slowlyPreparedAudio()).setup().get();
        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        // An IO error from the shadow player must release the player, leaving the field null, and
        // must finish the activity.
        shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertNull("released", ReflectionHelpers.getField(player, "mMediaPlayer"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void audioPlayerClosesWithoutExtrasOrWithABadUrl() {
        // With no extras at all, and with a URL that contains a space, the activity must be
        // finishing right after setup.
        assertTrue(Robolectric.buildActivity(AudioPlayerActivity.class).setup().get().isFinishing());
        Intent bad = new Intent(app(), AudioPlayerActivity.class).putExtra(AudioPlayerActivity.AUDIO_URL_KEY, "http://bad url/a.mp3");
        assertTrue(Robolectric.buildActivity(AudioPlayerActivity.class, bad).setup().get().isFinishing());
    }
}
