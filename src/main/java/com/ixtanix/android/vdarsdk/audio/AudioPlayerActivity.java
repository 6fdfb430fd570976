/*
 * Plays one audio track, named by a URL or local file URI in the launching intent, next to an
 * optional title, description and image, and keeps the playback position in step with wall-clock
 * time. onCreate reads the extras, resolves the audio link and calls initAudio, which builds a
 * MediaPlayer and prepares it asynchronously. When the player is prepared, the time elapsed since
 * a reference moment is added to the target position, the player seeks there, and playback starts
 * only once the seek completes. A single-thread scheduler then posts progress-bar and countdown
 * refreshes to the UI thread. The lifecycle callbacks pause, release and rebuild the player,
 * moving the position forward by the time spent away.
 */
package com.ixtanix.android.vdarsdk.audio;

import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtanix.android.vdarsdk.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class plays an audio using a MediaPlayer.
 */
public class AudioPlayerActivity extends AppCompatActivity implements AsyncTaskListener {
    /**
     * Keys read from the launching intent's extras. Without AUDIO_URL_KEY the activity finishes;
     * when the title, image or description is missing, that view is removed from linear_layout if
     * the layout is found.
     */
    public static final String AUDIO_URL_KEY = "audioLink";
    public static final String IMAGE_URL_KEY = "imgLink";
    public static final String TITLE_KEY = "title";
    public static final String DESCRIPTION_KEY = "textDesc";

    /**
     * Optional long, compared against Calendar milliseconds, that marks when playback logically
     * began; initAudio only uses it while the requested position still equals the intent's offset.
     */
    public static final String TIMESTAMP_KEY = "timestamp";

    /**
     * Read with getInt, so the start position in ms has to be stored as an int extra; an absent
     * key gives 0.
     */
    public static final String OFFSET_KEY = "offset";

    /**
     * Interval in milliseconds between two GUI updates of the progress bar
     */
    static final long PLAYBACK_POSITION_UPDATE_INTERVAL = 10;

    private static final String TAG = AudioPlayerActivity.class.getName();

    /**
     * Set once in onCreate; initAudio and the init* helpers dereference it, so they may only run
     * after the null check there.
     */
    private Bundle mExtras;

    private MediaPlayer mMediaPlayer;
    /**
     * True from onPrepared until the player is stopped or released; the calls that need a prepared
     * player (seekTo, getDuration, isPlaying) are guarded by it.
     */
    private boolean mPlayerPrepared;
    /**
     * Created lazily by startUpdatingProgress and set back to null after shutdownNow; null means
     * no refreshes are scheduled.
     */
    private ScheduledExecutorService mScheduler;

    private String mImageFilePath;
    private String mAudioLink;
    private long mAdditionalOffsetStart;    // timestamp offset (in ms) at the very beginning of the audio
    private long mStartOffset;              // media player's position offset to start audio at
    private long mTotalOffset;              // position (in ms) to seek to once the player is prepared

    private ImageView mImage;
    private TextView mText;
    private SeekBar mVolumeBar;
    private ProgressBar mProgressBar;
    private TextView mTitle;
    private TextView mTimer;

    // Time at which the activity was paused
    private long mSleepTime;

    /**
     * Set by initVolumeBar and shared with onKeyDown; it stays null when the volume bar view is
     * missing, and the volume keys are then consumed without any effect.
     */
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_activity_relative);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mPlayerPrepared = false;

        // Retrieving data from AR-SDK
        mExtras = getIntent().getExtras();
        if (mExtras == null) {
            Log.e(TAG, "Error: Extra data provided to AudioPlayerActivity was null", new NullPointerException());
            finish();
            return;
        }
        mStartOffset = mExtras.getInt(OFFSET_KEY, 0);
        Log.e(TAG, "Starting offset given : " + mStartOffset);

        // initUI runs before the audio link is checked, so the title, text and volume bar are
        // filled in even if the activity then finishes.
        initUI();
        String localPath = getCacheDir().getAbsolutePath();

        // Audio setup
        String audioUrlPath = mExtras.getString(AUDIO_URL_KEY);
        if (audioUrlPath != null) {
            URI uri;
            try {
                uri = new URI(audioUrlPath);
                Log.i(TAG, "Trying to read audio file with url: " + uri.toString());
                if (uri.isAbsolute() && uri.getScheme().toLowerCase().equals("file")){
                    mAudioLink = uri.getPath();
                } else {
                    mAudioLink = uri.toURL().toString();
                }
            } catch (URISyntaxException | MalformedURLException e) {
                Log.e(TAG, "The given url is not valid", e);
                finish();
                return;
            }

            // MediaPlayer initalization
            initAudio(mStartOffset);

            // Image setup
            String imageUrlPath = mExtras.getString(IMAGE_URL_KEY);
            if (imageUrlPath != null) {
                try {
                    uri = new URI(imageUrlPath);
                    Log.i(TAG, "Trying to load the image with url: " + uri.toString());
                    // A local image is shown at once through onTaskCompleted. A remote one is
                    // downloaded into the cache directory under a fixed name, which replaces any
                    // earlier download, and mImageFilePath is set before the download starts so
                    // the listener callback can load it from there.
                    if(uri.isAbsolute() && uri.getScheme().toLowerCase().equals("file")) {
                        mImageFilePath = uri.getPath();
                        onTaskCompleted();
                    } else {
                        String imageUrl = uri.toURL().toString();
                        String imgName = "imgName.jpg";
                        mImageFilePath = localPath + "/" + imgName;
                        DownloadResource task = new DownloadResource(this, localPath + "/", imgName);
                        task.execute(imageUrl);
                    }
                } catch (URISyntaxException | MalformedURLException e) {
                    Log.e(TAG, "The given url/path for the image is not valid, thus the image will not appear.", e);
                    mImageFilePath = null;
                }
            } else {
                mImageFilePath = null;
                // No image extra: initImage then removes the image view from the layout.
                onTaskCompleted();
            }
        } else {
            Log.e(TAG, "Error: No audio link or local path is provided", null);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a player that is playing gets paused and timestamped; mSleepTime records that
        // moment so onResume can skip ahead by the time spent paused.
        if ((mMediaPlayer != null) && mPlayerPrepared && mMediaPlayer.isPlaying()) {
            stopUpdatingProgress();
            mMediaPlayer.pause();
            mSleepTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ((mMediaPlayer != null) && mPlayerPrepared && !mMediaPlayer.isPlaying()) {
            long time = Calendar.getInstance().getTimeInMillis();
            // Example: paused at position 30000 ms and resumed 5000 ms later, the player seeks to
            // 35000, where uninterrupted playback would have reached.
            long newPos = time - mSleepTime;
            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + (int)newPos);
            mMediaPlayer.start();
            startUpdatingProgress();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMediaPlayer != null) {
            // The position is saved before release so that onRestart can rebuild the player from
            // it. The progress scheduler is not shut down here; onPause stops it when the player
            // was playing.
            mStartOffset = mMediaPlayer.getCurrentPosition();
            mPlayerPrepared = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(mMediaPlayer == null) {
            long time = Calendar.getInstance().getTimeInMillis();
            // mSleepTime stays 0 until a pause finds the player playing; until then no time away
            // is added.
            long newPos = mSleepTime == 0 ? 0 : time - mSleepTime;
            // Example: stopped at 30000 ms with the pause 20000 ms ago gives initAudio(50000).
            // Because 50000 differs from mStartOffset, initAudio ignores the timestamp extra and
            // uses the current time as its reference.
            initAudio(mStartOffset + (int)newPos);
        }
    }

    private void initUI() {
        mImage          = findViewById(R.id.ImageDescription);
        mText           = findViewById(R.id.TextDescription);
        mVolumeBar      = findViewById(R.id.VolumeBar);
        mProgressBar    = findViewById(R.id.ProgressBar);
        mTitle          = findViewById(R.id.Title);
        mTimer          = findViewById(R.id.TimerView);

        initTitle();
        initText();
        initVolumeBar();
    }

    /**
     * Seeks the mediaPlayer to its start position; playback starts once the seek completes
     */
    private void startMediaPlayer() {
        // The seek target is mTotalOffset, which onPrepared has already shifted. start() is called
        // in onSeekComplete, so audio does not play from 0 before the jump.
        if (mMediaPlayer != null && mPlayerPrepared) {
            Log.e(TAG, "Seeking time " + mTotalOffset);
            mMediaPlayer.seekTo((int)mTotalOffset);
        }
    }

    /**
     * Stops the mediaPlayer
     */
    private void stopMediaPlayer() {
        // A player that never got prepared (e.g. its source failed) is released without stop().
        if (mMediaPlayer != null) {
            // Progress refreshes stop first, so no scheduled callback queries the player after it
            // is released.
            stopUpdatingProgress();
            // stop() is only called on a prepared player; an unprepared one is released directly.
            if (mPlayerPrepared) mMediaPlayer.stop();
            mPlayerPrepared = false;
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void initAudio(long additionalOffset) {
        mTotalOffset = additionalOffset;
        // The timestamp extra applies only while the requested position equals the intent's
        // offset: on first setup, or on a restart with no measured time away. Otherwise the
        // current time becomes the reference, and onPrepared then adds only the preparation delay.
        if (mExtras.containsKey(TIMESTAMP_KEY) && (mStartOffset == mTotalOffset)) {
            mAdditionalOffsetStart = mExtras.getLong(TIMESTAMP_KEY);
            Log.e(TAG, "Given timestamp : " + mAdditionalOffsetStart, null);
            Log.e(TAG, "Current time : " + Calendar.getInstance().getTimeInMillis(), null);
        } else {
            mAdditionalOffsetStart = Calendar.getInstance().getTimeInMillis();
        }
        // Each call creates a new player; callers must have released the previous one first, as
        // onStop and stopMediaPlayer do.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the track the player is released and mMediaPlayer becomes null, so
                // the later lifecycle callbacks skip it; the activity stays open.
                stopMediaPlayer();
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopMediaPlayer();
                // As when the setup fails, the activity closes. Returning false makes MediaPlayer
                // also call the completion listener. That second stopMediaPlayer call does nothing
                // because mMediaPlayer is already null.
                finish();
                return false;
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                long time = Calendar.getInstance().getTimeInMillis();
                // Example: a timestamp extra 10000 ms before preparation finishes, with offset
                // 2000, gives mTotalOffset 12000, the point playback would have reached had it
                // started at the timestamp.
                long timeOffset = time - mAdditionalOffsetStart;
                mTotalOffset += timeOffset;

                mPlayerPrepared = true;
                startMediaPlayer();
                // The bars are set up before the seek completes, so they first show the position
                // before the seek; the scheduled refreshes correct this once playback runs.
                initProgressBar();
                initTimer();
            }
        });

        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                // mMediaPlayer is used here rather than the mediaPlayer argument; both are the
                // same object while this player is the current one.
                mMediaPlayer.start();
                Log.e(TAG, "Seek complete. Starting at time : " + mMediaPlayer.getCurrentPosition());
                startUpdatingProgress();
            }
        });

        try {
            // prepareAsync returns immediately and onPrepared or onError fires later; if setup
            // fails here, the player is released and the activity finishes without either callback
            // firing.
            mMediaPlayer.setDataSource(mAudioLink);
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException | IOException e) {
            Log.e(TAG, "An error occurred during the MediaPlayer setup.", e.getCause());
            mMediaPlayer.release();
            mMediaPlayer = null;
            finish();
        }
    }

    private void initTitle() {
        // With no title extra, the title view is removed instead of being shown empty.
        if (mExtras.containsKey(TITLE_KEY)) {
            mTitle.setText(mExtras.getString(TITLE_KEY));
        } else {
            LinearLayout linearLayout = findViewById(R.id.linear_layout);
            if (linearLayout != null) {
                linearLayout.removeView(mTitle);
            }
        }
    }

    private void initImage() {
        // Needs both the image extra and a resolved path. Drawable.createFromPath returns null
        // when the file cannot be decoded, and that clears the image view.
        if (mExtras.containsKey(IMAGE_URL_KEY) && (mImageFilePath != null)) {
            if (mImage != null) {
                mImage.setImageDrawable(Drawable.createFromPath(mImageFilePath));
            }
        } else {
            LinearLayout linearLayout = findViewById(R.id.linear_layout);
            if (linearLayout != null) {
                linearLayout.removeView(mImage);
            }
        }
    }

    private void initText() {
        if (mExtras.containsKey(DESCRIPTION_KEY) && (mText != null)) {
            String desc = mExtras.getString(DESCRIPTION_KEY);
            mText.setText(desc);
        } else {
            LinearLayout linearLayout = findViewById(R.id.linear_layout);
            if (linearLayout != null) {
                linearLayout.removeView(mText);
            }

        }
    }

    private void initProgressBar() {
        if (mPlayerPrepared && (mProgressBar != null)) {
            // Max and progress are both in milliseconds of media time, so the bar moves in step
            // with playback.
            mProgressBar.setMax(mMediaPlayer.getDuration());
            mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
        }
    }

    private void initTimer() {
        if (mPlayerPrepared && mTimer != null) {
            // The remaining time is shown as a countdown, using the same format that
            // updateTimerCallback refreshes.
            int remainingTime = mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
            mTimer.setText(toTimerFormat(remainingTime));
        }
    }

    private void initVolumeBar() {
        if (mVolumeBar == null) {
            return;
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        } else {
            // The seek bar's range matches the music stream's volume steps, so each progress value
            // maps to one volume index.
            mVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user change the volume, and only while a prepared player
                    // exists. The setProgress calls from onKeyDown have fromUser false, so they do
                    // not feed back into setStreamVolume.
                    if (fromUser && (mMediaPlayer != null) && mPlayerPrepared) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }
                }
            });
        }
    }

    /**
     * The AsyncTaskListener callback; onCreate also calls it directly when no download is needed.
     */
    public void onTaskCompleted() {
        initImage();
    }

    private void startUpdatingProgress() {
        // An existing scheduler is reused. stopUpdatingProgress sets it to null so that the next
        // call builds a new executor, because a shut-down executor rejects new tasks.
        if (mScheduler == null) {
            mScheduler = Executors.newSingleThreadScheduledExecutor();
        }

        Runnable task = new Runnable() {
            public void run() {
                // The scheduler thread only posts work; the view updates themselves run on the UI
                // thread.
                AudioPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressBarCallback();
                        updateTimerCallback();
                    }
                });
            }
        };
        // At a 10 ms interval the UI thread gets about 100 refreshes per second; the initial delay
        // of 0 gives an immediate refresh.
        mScheduler.scheduleAtFixedRate(task, 0, PLAYBACK_POSITION_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopUpdatingProgress() {
        if (mScheduler != null) {
            // shutdownNow cancels the periodic task, but runnables already posted to the UI thread
            // may still run; the update callbacks recheck mMediaPlayer and mPlayerPrepared for
            // that case.
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    private void updateProgressBarCallback() {
        try {
            if ((mMediaPlayer != null) && mPlayerPrepared && mMediaPlayer.isPlaying() && (mProgressBar != null)) {
                mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
            }
        } catch (IllegalStateException e) {
            // MediaPlayer getters throw IllegalStateException in invalid states; stopping the
            // scheduler keeps the error from repeating on every tick.
            mScheduler.shutdownNow();
            mScheduler = null;
            Log.e(TAG, "UpdateProgressBarCallback was called after the end of the MediaPlayer file, shutting down scheduler.", e.getCause());
        }
    }

    private void updateTimerCallback() {
        // The remaining time is recomputed from the live duration and position on each tick.
        if ((mMediaPlayer != null) && mPlayerPrepared && mMediaPlayer.isPlaying() && (mTimer != null)) {
            int time = mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
            mTimer.setText(toTimerFormat(time));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The volume keys are handled here so the seek bar follows the system volume; FLAG_SHOW_UI
        // still shows the system volume panel.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if ((audioManager != null) && (mVolumeBar != null)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    mVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if ((audioManager != null) && (mVolumeBar != null)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    mVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private String toTimerFormat(int time) {
        // Example: 125400 ms is 125.4 s, which gives 2 minutes and 5 seconds, shown as "-02:05";
        // minutes are not capped, so 3600000 ms shows "-60:00".
        double tSeconds = ((double) time) / 1000;
        int minutes = (int) (tSeconds / 60);
        int seconds = (int) (tSeconds % 60);
        return String.format(Locale.getDefault(), "-%02d:%02d", minutes, seconds);
    }
}
