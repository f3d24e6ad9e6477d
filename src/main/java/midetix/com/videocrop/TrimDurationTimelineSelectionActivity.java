/*
 * Lets the user choose a start and end point in a video and returns them, in seconds, to the
 * calling activity. The video from the VideoInfo extra plays in a VideoView. A timeline view holds
 * two handles and a seek bar shows the playhead, all as fractions from 0 to 1 of videoDuration,
 * which is in milliseconds. Once the player is prepared, the MP4 box tree is read to sum the audio
 * and video sample sizes behind the size label. A 50 ms loop on the main handler moves the seek
 * bar and returns playback to the start handle, while the duration and nudge buttons rewrite the
 * handles.
 */
package midetix.com.videocrop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.media.MediaFileUtils;
import app.resources.BaseCropActivity;
import app.resources.VideoInfo;

import midetix.com.videocrop.ui.VideoSeekBarView;
import midetix.com.videocrop.ui.VideoTimelineView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.mp4parser.IsoFile;

import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;

import org.mp4parser.tools.Path;

public class TrimDurationTimelineSelectionActivity extends BaseCropActivity
{
    /**
     * Player passed to onPrepared; it is stored only when that callback receives a non-null
     * player.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Length in milliseconds that every handle and seek fraction is multiplied by. It starts as
     * the intent's duration and is replaced by the VideoView's duration on prepare.
     * checkNeedsTranscode then writes it again for each track it parses.
     */
    private float videoDuration = 0;
    /**
     * Captured in onPause, before the pause, so that onResume can restart playback; it also
     * survives recreation through the saved state.
     */
    private boolean wasPlaying;
    /**
     * Playback position in milliseconds from onPause; onResume seeks back to it when it is above
     * zero or when the video was playing.
     */
    private int positionBeforeResume;
    /**
     * Created while the activity is built on the main thread, so every task posted here touches
     * views on that thread. It carries progressUpdater and the hide-button checks, and onDestroy
     * clears it.
     */
    private Handler handler = new Handler();
    /**
     * Seek bar position as a fraction of the whole video; progressUpdater moves the bar only when
     * the new position is past this value.
     */
    private float lastSeekProgress = 0f;
    private Handler backgroundHandler = null;
    /**
     * Set when a handle moves or the seek bar is dragged while paused, so the next start in
     * onPlayPauseVideo first seeks to the seek bar position.
     */
    private boolean seekPending = false;
    /**
     * Fixed selection length in milliseconds chosen by a duration button; 0 means the handles move
     * freely and the nudge buttons are shown.
     */
    private int selectedInterval = 0;
    /**
     * Monitor taken by progressUpdater around each tick.
     */
    private final Object lock = new Object();
    private ProgressDialog progressDialog;
    /**
     * Value from the settings dialog's bit rate field; it is returned in the result and kept
     * across recreation.
     */
    private float bitRate;
    /**
     * Byte totals of the audio and video samples, filled by checkNeedsTranscode; videoSize may be
     * replaced by an estimate for downscaled output.
     */
    private long audioSize = 0, videoSize = 0;
    /**
     * Set on the first MEDIA_ERROR_SERVER_DIED, so only one reload is offered and the reloaded
     * player does not hand the path to the timeline again.
     */
    private boolean retried;
    /**
     * Video bit rate in bits per second, rounded down to a multiple of 100,000, capped at 900,000
     * and scaled with the output size.
     */
    private int estimatedBitRate = 0;
    /**
     * Right handle position, written by updateSelectionLabel; it is -1 when the right handle sits
     * at the very end.
     */
    private long selectedDurationMillis = 0;
    /**
     * Time of the last play/pause button interaction, in epoch milliseconds; the hide task waits
     * until 3 s have passed since it.
     */
    private long lastInteractionTime = 0;
    /**
     * Size in bytes of the source file, read by checkNeedsTranscode and shown in the duration and
     * selection labels.
     */
    private long fileSize = 0;

    /**
     * Builds the screen, restores saved state and, when the VideoInfo extra is present, loads the
     * video behind a progress dialog. The prepare, seek-complete, completion and error callbacks
     * then drive the rest of the setup. The handle and seek listeners are attached last, whether
     * or not a video was given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.trim_video_activity);

        ((TextView) findViewById(R.id.header_text)).setText(getString(R.string.toolbar_title_trim_video));
        
        if (savedInstanceState != null)
        {
            wasPlaying = savedInstanceState.getBoolean("wasPlayingBeforeResume");
            positionBeforeResume = savedInstanceState.getInt("videoPositionBeforeResume");
            selectedInterval = savedInstanceState.getInt("currentSelectedInterval");
            bitRate = savedInstanceState.getFloat("bitRate");

            // A restored fixed interval recolors its button and hides the nudge buttons, matching
            // what onChangeTrimLength showed before recreation.
            if (selectedInterval > 0)
            {
                highlightSelectedInterval();
            }
        }

        // The player and all its listeners are set up only when the activity was started with
        // extras; the VideoInfo extra supplies the file path in name and the provisional duration.
        if (getIntent().getExtras() != null)
        {
            VideoInfo videoInfo = ((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
            // The cast drops any fractional milliseconds; this value only lasts until onPrepared
            // reads the player's own duration.
            videoDuration = (int) videoInfo.duration;

            ((VideoView) findViewById(R.id.video_view)).setVideoURI(Uri.fromFile(new File(videoInfo.name)));

            // Indeterminate and not cancelable, so the user waits until onPrepared or onError
            // dismisses it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.info_waitSeveralSeconds), true, false);

            ((VideoView) findViewById(R.id.video_view)).setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                // Runs once per load, including the reload after a server-died error. It finishes
                // the setup in order: the player's duration first, then button visibility, then
                // the MP4 scan, then the labels that depend on both.
                @Override
                public void onPrepared(final MediaPlayer mp)
                {
                    if (mp != null)
                    {
                        mediaPlayer = mp;

                        // Hands the decoded frame size to the full-screen view only when it has no
                        // size yet, so a reload keeps the first size.
                        if (!((FullScreenVideoView) findViewById(R.id.video_view)).hasVideoSize())
                        {
                            ((FullScreenVideoView) findViewById(R.id.video_view)).setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                        }

                        // After any seek, the seek bar is set to the player's position, mapped
                        // through the selection back to a fraction of the whole video.
                        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                        {
                            @Override
                            public void onSeekComplete(final MediaPlayer player)
                            {
                                // Handle positions in milliseconds. Example: handles at 0.2 and
                                // 0.6 of 10,000 ms give 2,000 and 6,000.
                                float startSecond = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() * videoDuration;
                                float endSecond = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() * videoDuration;

                                // Shifts the start by 0.01 ms when both handles meet, so the
                                // division below never divides by zero.
                                if (startSecond == endSecond)
                                {
                                    startSecond = endSecond - 0.01f;
                                }

                                // Position inside the selection, from 0 to 1. Example: position
                                // 4,000 gives (4,000 − 2,000) / 4,000 = 0.5.
                                lastSeekProgress = (((VideoView) findViewById(R.id.video_view)).getCurrentPosition() - startSecond) / (endSecond - startSecond);

                                float progress = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() - ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress();

                                // Maps back to the whole video: 0.2 + 0.4 × 0.5 = 0.4, which is
                                // 4,000 of 10,000 ms.
                                lastSeekProgress = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() + progress * lastSeekProgress;

                                // The bar is not moved when the position lies within 1% of the
                                // video before the right handle.
                                if ((((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() - lastSeekProgress) > 0.01)
                                {
                                    ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(lastSeekProgress);
                                }
                            }
                        });
                    }

                    // The player's duration is written back into the intent extra, so later reads
                    // of the extra and the intent returned to the caller both carry it.
                    VideoInfo videoInfo = ((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
                    videoInfo.duration = ((VideoView) findViewById(R.id.video_view)).getDuration();

                    getIntent().putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);

                    videoDuration = ((VideoView) findViewById(R.id.video_view)).getDuration();

                    // Runs after videoDuration is refreshed, because it hides the buttons that are
                    // longer than the video.
                    hideLongTrimButtons();

                    // The timeline gets the path only on the first load; after a retry it already
                    // holds it.
                    if (!retried)
                    {
                        ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setVideoPath(videoInfo.name);
                    }

                    // Besides deciding whether to seek, this call fills fileSize, audioSize and
                    // videoSize and can overwrite videoDuration, so it must come before the two
                    // label updates. When it returns true, the player is moved to the left handle.
                    if (checkNeedsTranscode(((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name))
                    {
                        if (findViewById(R.id.video_timeline_view) != null)
                            ((VideoView) findViewById(R.id.video_view)).seekTo((int) (((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() * videoDuration));
                    }

                    // Both labels read fileSize and the stream sizes set just above.
                    updateDurationLabel();
                    updateSelectionLabel();

                    // Any exception from dismissing the dialog is swallowed, so the prepare
                    // callback still ends normally.
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (final Exception ignored)
                    {
                    }
                }
            });

            ((VideoView) findViewById(R.id.video_view)).setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                // At the end of the file, seekToTrimStart is posted to the handler so that it runs
                // after this callback has returned.
                @Override
                public void onCompletion(final MediaPlayer mp)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            seekToTrimStart();
                        }
                    });
                }
            });

            ((VideoView) findViewById(R.id.video_view)).setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                // Every branch returns true, which tells the VideoView the error was handled, so
                // it shows none of its own error handling. The first server-died error offers a
                // reload. Every other case is logged with a readable name and ends the activity
                // with result code 5.
                @Override
                public boolean onError(final MediaPlayer mp, final int what, final int extra)
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (final Exception ignored)
                    {
                    }

                    String errorName = "";

                    switch (what)
                    {
                        // The first server-died error shows a dialog; OK reloads the same file and
                        // Cancel ends the activity.
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:

                            errorName = "MEDIA_ERROR_SERVER_DIED";

                            if (!retried)
                            {
                                retried = true;

                                new AlertDialog.Builder(TrimDurationTimelineSelectionActivity.this).setMessage(R.string.ffmpeg_error81)
                                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                                        {
                                            // Stops the old player and sets the same URI again,
                                            // which prepares a new player and calls onPrepared
                                            // again with retried set.
                                            @Override public void onClick(DialogInterface dialog, int which)
                                            {
                                                progressDialog = ProgressDialog.show(TrimDurationTimelineSelectionActivity.this, "", getString(R.string.info_waitSeveralSeconds), true, false);

                                                try
                                                {
                                                    ((VideoView) findViewById(R.id.video_view)).stopPlayback();
                                                }
                                                catch (final Exception ignored)
                                                {
                                                }

                                                ((VideoView) findViewById(R.id.video_view)).setVideoURI(Uri.fromFile(new File(((VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name)));
                                            }
                                        })
                                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                                        {
                                            // Result code 5 with the original intent, the same
                                            // code the generic error dialog returns.
                                            @Override public void onClick(final DialogInterface dialogInterface, final int which)
                                            {
                                                setResult(5, getIntent());

                                                finish();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                                // Returning here skips both the logging and the generic dialog for
                                // the first server-died error.
                                return true;
                            }

                            // A second server-died error falls through to logging and the generic
                            // dialog.
                            break;

                        // For an unknown error, the extra code refines the name when it is
                        // malformed or timed out; other extra codes keep MEDIA_ERROR_UNKNOWN.
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:

                            errorName = "MEDIA_ERROR_UNKNOWN";

                            switch (extra)
                            {
                                case MediaPlayer.MEDIA_ERROR_MALFORMED:

                                    errorName = "MEDIA_ERROR_MALFORMED";

                                    break;
                                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

                                    errorName = "MEDIA_ERROR_TIMED_OUT";

                                    break;
                            }

                            break;

                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:

                            errorName = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";

                            break;
                    }

                    // Reports the error name to Crashlytics; any failure of the report itself is
                    // ignored so the dialog still appears.
                    try
                    {
                        FirebaseCrashlytics.getInstance()
                                .recordException(new RuntimeException("Trim Video:" + "Error occurred while creating the Video preview:" + errorName));
                    }
                    catch (Exception ignored)
                    {
                    }

                    // Ends the screen after the user confirms, stopping playback first; exceptions
                    // from stopping are ignored.
                    new AlertDialog.Builder(TrimDurationTimelineSelectionActivity.this).setMessage(R.string.ffmpeg_error82)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        ((VideoView) findViewById(R.id.video_view)).stopPlayback();
                                    }
                                    catch (final Exception ignored)
                                    {
                                    }

                                    setResult(5, getIntent());

                                    finish();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    return true;
                }
            });
        }

        findViewById(R.id.button_cancel).setOnClickListener(createCancelListener());
        findViewById(R.id.button_done).setOnClickListener(createDoneListener());
        findViewById(R.id.button_settings).setOnClickListener(createSettingsListener());

        ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setDelegate(new VideoTimelineView.ProgressDelegate()
        {
            // Stops the progress loop, pauses playback and shows the frame under the dragged
            // handle. The seek bar is then put back on the left handle. With a fixed interval, the
            // left handle is set that many milliseconds before the reported position, but not
            // below 0. Example: 60,000 ms video, progress 0.5, interval 10,000 gives 30,000 −
            // 10,000 = 20,000, so the handle sits at 0.333.
            @Override
            public void onLeftProgressChanged(final float progress)
            {
                handler.removeCallbacks(progressUpdater);

                try
                {
                    if (((VideoView) findViewById(R.id.video_view)).isPlaying())
                    {
                        ((VideoView) findViewById(R.id.video_view)).pause();

                        // The tag is set before onShowPlayPauseButton(null), which swaps the tag
                        // and icon and restarts the hide timer without changing playback.
                        findViewById(R.id.play_pause_video).setTag("s");

                        onShowPlayPauseButton(null);
                    }

                    ((VideoView) findViewById(R.id.video_view)).seekTo(Math.round(videoDuration * progress));

                    // Makes the next start seek to the seek bar position first.
                    seekPending = true;
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }

                ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());

                if (selectedInterval > 0)
                {
                    // Clamping at 0 keeps the fraction passed to setLeftProgress from going
                    // negative.
                    float leftTime = videoDuration * progress;

                    if ((leftTime - selectedInterval) >= 0)
                    {
                        leftTime -= selectedInterval;
                    }
                    else
                    {
                        leftTime = 0;
                    }

                    ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setLeftProgress(leftTime / videoDuration);
                    ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());
                }

                updateSelectionLabel();
            }

            // Mirrors the left handle. The player seeks to the right handle's position, but the
            // seek bar is reset to the left handle. With a fixed interval, the right handle is set
            // that many milliseconds after the reported position, but not past the end. Example:
            // 60,000 ms, progress 0.5, interval 10,000 gives 40,000, so the handle sits at 0.667;
            // progress 0.9 gives 64,000, which is clamped to 60,000 and 1.0.
            @Override
            public void onRightProgressChanged(final float progress)
            {
                handler.removeCallbacks(progressUpdater);

                try
                {
                    if (((VideoView) findViewById(R.id.video_view)).isPlaying())
                    {
                        ((VideoView) findViewById(R.id.video_view)).pause();

                        findViewById(R.id.play_pause_video).setTag("s");

                        onShowPlayPauseButton(null);
                    }

                    ((VideoView) findViewById(R.id.video_view)).seekTo(Math.round(videoDuration * progress));
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }

                ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());

                if (selectedInterval > 0)
                {
                    float rightTime = videoDuration * progress;

                    if ((rightTime + selectedInterval) <= videoDuration)
                    {
                        rightTime += selectedInterval;
                    }
                    else
                    {
                        rightTime = videoDuration;
                    }

                    ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setRightProgress(rightTime / videoDuration);
                }

                updateSelectionLabel();
            }
        });

        ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).seekListener = new VideoSeekBarView.SeekListener()
        {
            // Clamps the dragged position into the selection and moves the bar back when it was
            // outside. While playing, it seeks at once. While paused, it only records the position
            // and leaves the seek to the next start.
            @Override public void onSeek(float progress)
            {
                if (progress < ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress())
                {
                    progress = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress();
                    ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(progress);
                }
                else if (progress > ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress())
                {
                    progress = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress();
                    ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(progress);
                }

                // Guards the seek below, which needs the video view.
                if (findViewById(R.id.video_view) == null)
                {
                    return;
                }

                if (((VideoView) findViewById(R.id.video_view)).isPlaying())
                {
                    try
                    {
                        ((VideoView) findViewById(R.id.video_view)).seekTo(Math.round(progress * videoDuration));
                        lastSeekProgress = progress;
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    lastSeekProgress = progress;

                    seekPending = true;
                }
            }
        };
    }

    /**
     * Parses the file's MP4 boxes. It returns false when there is no mp4a sample entry, no track
     * with a picture size, or any parse exception. It returns true when an avc1 sample entry
     * exists, or when downscaling to 640 changes both dimensions. On the way it sets fileSize,
     * videoSize, audioSize and estimatedBitRate. It also leaves videoDuration at the duration of
     * the last track whose sample table could be read.
     */
    private boolean checkNeedsTranscode(String filePath)
    {
        try
        {
            // Read before any parsing, so the size is known even when parsing fails; File.length
            // gives 0 for a missing file.
            fileSize = new File(filePath).length();
            // A second check, after the player is reloaded, counts the streams anew.
            videoSize = 0;
            audioSize = 0;

            IsoFile mp4File = new IsoFile(filePath);
            List<TrackBox> tracks = Path.getPaths(mp4File, "moov/trak");

            // Without an mp4a entry it returns early with both sizes left at zero, so
            // estimateOutputSize then gives 0.
            if (Path.getPath(mp4File, "moov/trak/mdia/minf/stbl/stsd/mp4a") == null)
            {
                return false;
            }

            boolean h264Present = Path.getPath(mp4File, "moov/trak/mdia/minf/stbl/stsd/avc1") != null;

            TrackHeaderBox videoTrack = null;

            for (TrackBox track : tracks)
            {
                // Both values stay 0 for a track whose boxes cannot be read, so that track adds
                // nothing to the totals.
                long trackBitRate = 0;
                long streamSize = 0;

                try
                {
                    MediaBox minf = track.getMediaBox();
                    MediaHeaderBox mdhd = minf.getMediaHeaderBox();
                    // Per-sample byte counts from the track's sample size table; their sum is the
                    // stream's size in bytes.
                    long[] sampleSizes = minf.getMediaInformationBox().getSampleTableBox().getSampleSizeBox().getSampleSizes();

                    for (long sampleSize : sampleSizes)
                    {
                        streamSize += sampleSize;
                    }

                    // The inner assignment sets videoDuration to the track duration in
                    // milliseconds, from duration × 1000 / timescale. Bits are then divided by
                    // seconds. Example: 5,000,000 bytes and duration 900,000 at timescale 90,000
                    // give 10,000 ms, so 40,000,000 bits / 10 s = 4,000,000 bps.
                    trackBitRate = (int) (streamSize * 8 / ((videoDuration = (float) mdhd.getDuration() * 1000 / mdhd.getTimescale()) / 1000));
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }

                TrackHeaderBox trackHeader = track.getTrackHeaderBox();

                // Tracks with a picture size are video, the others audio
                if (trackHeader.getWidth() != 0 && trackHeader.getHeight() != 0)
                {
                    // With several video tracks, the last one decides the dimensions and the bit
                    // rate, while videoSize adds them all up.
                    videoTrack = trackHeader;

                    // Long division rounds down to a multiple of 100,000: 1,234,567 becomes
                    // 1,200,000, and anything above 900,000 is then capped.
                    estimatedBitRate = (int) (trackBitRate / 100000 * 100000);

                    if (estimatedBitRate > 900000)
                    {
                        estimatedBitRate = 900000;
                    }

                    videoSize += streamSize;
                }
                else
                {
                    audioSize += streamSize;
                }
            }

            if (videoTrack == null)
            {
                return false;
            }

            // The header's width and height are cast to int, which drops any fraction.
            int width = (int) videoTrack.getWidth();
            int height = (int) videoTrack.getHeight();
            int originalHeight = height;
            int originalWidth = width;

            int encodingMaxResolution = 640;

            if (width > encodingMaxResolution || height > encodingMaxResolution)
            {
                // The longer side is scaled to 640: 1920×1080 gives scale 0.333 and 640×360.
                float scale = encodingMaxResolution / (float) (width > height ? width : height);

                width *= scale;
                height *= scale;

                if (estimatedBitRate != 0)
                {
                    // Never less than half the bit rate. At scale 0.333, 900,000 becomes 450,000,
                    // which then drives the estimated video size.
                    estimatedBitRate *= Math.max(0.5f, scale);

                    // videoDuration is in ms, so the result is in bytes. For example, 450,000 bps /
                    // 8 = 56,250 bytes per second, which gives 562,500 bytes over 10 s.
                    videoSize = (long) (estimatedBitRate / 8 * videoDuration / 1000);
                }
            }

            // With an avc1 entry, the answer is true whatever the size.
            if (h264Present || ((width != originalWidth) && (height != originalHeight)))
            {
                return true;
            }
        }
        catch (final Exception e)
        {
            // Any parse failure gives false; the sizes keep whatever was summed before the
            // failure.
            e.printStackTrace();

            return false;
        }

        return false;
    }

    /**
     * Recolors the button for the restored interval. duration0Seconds is also colored, and the
     * nudge buttons are hidden. A value that matches no button colors only duration0Seconds.
     */
    private void highlightSelectedInterval()
    {
        int interval = selectedInterval;

        if (interval == 120000)
        {
            ((TextView) findViewById(R.id.duration120Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 90000)
        {
            ((TextView) findViewById(R.id.duration90Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 60000)
        {
            ((TextView) findViewById(R.id.duration60Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 45000)
        {
            ((TextView) findViewById(R.id.duration45Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 30000)
        {
            ((TextView) findViewById(R.id.duration30Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 15000)
        {
            ((TextView) findViewById(R.id.duration15Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 10000)
        {
            ((TextView) findViewById(R.id.duration10Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 3000)
        {
            ((TextView) findViewById(R.id.duration3Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }
        else if (interval == 5000)
        {
            ((TextView) findViewById(R.id.duration5Seconds)).setTextColor(Color.parseColor("#dd0000"));
        }

        ((TextView) findViewById(R.id.duration0Seconds)).setTextColor(Color.parseColor("#dd0000"));

        setTrimButtonsVisible(false);
    }

    /**
     * Rounds through the float's decimal string, so that 12.345f becomes "12.345" and, half-up,
     * 12.35, with no binary error from the float. A NaN or infinite value makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    public static float roundToScale(float number, int scale)
    {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(number));
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);

        return bigDecimal.floatValue();
    }

    /**
     * Returns a click handler for a dialog with quality choice, a crf slider and a bit rate field.
     * The field is filled in the background by BitRateLoadTask. Done stores the quality and crf in
     * the default preferences and keeps the bit rate in the field.
     */
    private View.OnClickListener createSettingsListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(TrimDurationTimelineSelectionActivity.this);

                final View dialogView = View.inflate(TrimDurationTimelineSelectionActivity.this, R.layout.trim_duration_timeline_settings_layout, null);

                // Without stored values, the quality defaults to "Fast" and the crf to 20.
                String existingQualityPreference = PreferenceManager.getDefaultSharedPreferences(TrimDurationTimelineSelectionActivity.this)
                        .getString(getString(R.string.preference_quality_key), "Fast");

                int crfValue = PreferenceManager.getDefaultSharedPreferences(TrimDurationTimelineSelectionActivity.this)
                        .getInt(getString(R.string.preference_quality_random_factor_key), 20);

                ((SeekBar) dialogView.findViewById(R.id.crf)).setProgress(crfValue);
                ((SeekBar) dialogView.findViewById(R.id.crf)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags update the number; the starting value is written
                        // separately below, since setProgress is not from the user.
                        if (fromUser)
                            ((TextView) dialogView.findViewById(R.id.crf_value)).setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The link text is HTML, and LinkMovementMethod makes its anchors clickable.
                dialogView.findViewById(R.id.telegram_link).setClickable(true);
                ((TextView) dialogView.findViewById(R.id.telegram_link)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) dialogView.findViewById(R.id.telegram_link)).setText(fromHtml(getString(R.string.video_library_telegram_group_url)));

                ((TextView) dialogView.findViewById(R.id.crf_value)).setText(String.valueOf(crfValue));

                // Any stored string other than the three shown here checks the medium button,
                // which Done saves as "Medium".
                switch (existingQualityPreference)
                {
                    case "Default":
                        ((RadioButton) dialogView.findViewById(R.id.default_quality)).setChecked(true);
                        break;
                    case "Fast":
                        ((RadioButton) dialogView.findViewById(R.id.video_quality_fast)).setChecked(true);
                        break;
                    case "Slow":
                        ((RadioButton) dialogView.findViewById(R.id.video_quality_high)).setChecked(true);
                        break;
                    default:
                        ((RadioButton) dialogView.findViewById(R.id.video_quality_medium)).setChecked(true);
                        break;
                }

                builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int crf = ((SeekBar) dialogView.findViewById(R.id.crf)).getProgress();

                        // Checked in order, so when no button is checked the value is "Medium".
                        String videoQuality = ((RadioButton) dialogView.findViewById(R.id.default_quality)).isChecked()
                                ? "Default" : ((RadioButton) dialogView.findViewById(R.id.video_quality_fast)).isChecked()
                                ? "Fast" : ((RadioButton) dialogView.findViewById(R.id.video_quality_high)).isChecked()
                                ? "Slow" : "Medium";

                        // An empty or unparsable field leaves bitRate as it was.
                        try
                        {
                            bitRate = Float.parseFloat(((EditText) dialogView.findViewById(R.id.bit_rate)).getText().toString().trim());
                        }
                        catch (Exception e)
                        {
                        }

                        // apply writes the preferences asynchronously, so the dialog closes
                        // without waiting.
                        PreferenceManager.getDefaultSharedPreferences(TrimDurationTimelineSelectionActivity.this)
                                .edit().putString(getString(R.string.preference_quality_key), videoQuality)
                                .putInt(getString(R.string.preference_quality_random_factor_key), crf)
                                .apply();

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                VideoInfo videoInfo = (VideoInfo) (getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));

                // Runs while the dialog is shown; until it finishes, the bit rate field keeps the
                // layout's contents.
                new BitRateLoadTask(dialogView, videoInfo.name).execute();

                builder.setView(dialogView);
                builder.create().show();
            }
        };
    }

    /**
     * A video under 3,000 ms collapses the whole button row to zero height. Otherwise each button
     * longer than the video is removed from the layout. Example: a 50,000 ms video loses the 120,
     * 90 and 60 s buttons and keeps 45 s and the shorter ones.
     */
    private void hideLongTrimButtons()
    {
        if (videoDuration < 3000)
        {
            findViewById(R.id.trimButtonsLayout).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        }
        else
        {
            if (videoDuration < 2 * 60 * 1000)
            {
                findViewById(R.id.duration120Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 90 * 1000)
            {
                findViewById(R.id.duration90Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 60 * 1000)
            {
                findViewById(R.id.duration60Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 45 * 1000)
            {
                findViewById(R.id.duration45Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 30 * 1000)
            {
                findViewById(R.id.duration30Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 15 * 1000)
            {
                findViewById(R.id.duration15Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 10 * 1000)
            {
                findViewById(R.id.duration10Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 5 * 1000)
            {
                findViewById(R.id.duration5Seconds).setVisibility(View.GONE);
            }

            if (videoDuration < 3000)
            {
                findViewById(R.id.duration3Seconds).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the selection length and an output size to the label. The length in milliseconds is
     * rounded up from the handle gap.
     */
    private void updateSelectionLabel()
    {
        long interval = (long) Math.ceil((((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() - ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress()) * videoDuration);

        int fileSize;

        // The estimate is used when the checkbox is invisible, or visible and checked. When it is
        // gone, or visible and unchecked, the size is the selection's share of the source file:
        // 15,000 of 60,000 ms of a 20,000,000-byte file gives 5,000,000.
        if (findViewById(R.id.estimatedFileSizeCheckBox).getVisibility() != View.GONE &&
                (findViewById(R.id.estimatedFileSizeCheckBox).getVisibility() != View.VISIBLE || ((CheckBox) findViewById(R.id.estimatedFileSizeCheckBox)).isChecked()))
        {
            fileSize = estimateOutputSize(interval / videoDuration);
        }
        else
        {
            fileSize = (int) (this.fileSize * (interval / videoDuration));
        }

        if (((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() == 1)
        {
            // -1 marks a selection that runs to the end of the video.
            selectedDurationMillis = -1;
        }
        else
        {
            // The right handle's milliseconds are truncated to long and then multiplied by 1000.
            selectedDurationMillis = (long) (((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() * videoDuration) * 1000;
        }

        // interval / 1000 is long division, so 75,500 ms gives 75 s, shown as 1 minute and 15
        // seconds.
        int minutes = (int) ((interval / 1000) / 60);
        int seconds = (int) Math.ceil((interval / 1000)) - minutes * 60;

        ((TextView) findViewById(R.id.calculatedFileSize))
                .setText(String.format(getString(R.string.calculatedFileSize), minutes, seconds, MediaFileUtils.formatFileSize(fileSize)));
    }

    /**
     * Parses HTML in legacy mode; this two-argument form of Html.fromHtml requires API level 24.
     */
    public static Spanned fromHtml(String source)
    {
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Takes the selection fraction of the combined sample bytes and adds 16 bytes for every full
     * 32,768. Example: 0.25 of 8,000,000 gives 2,000,000, and 2,000,000 / 32,768 = 61, so the
     * result is 2,000,000 + 976 = 2,000,976.
     */
    private int estimateOutputSize(float interval)
    {
        int videoByteSize = (int) ((audioSize + videoSize) * interval);

        return videoByteSize + videoByteSize / 32768 * 16;
    }

    private void updateDurationLabel()
    {
        // Rounded-up milliseconds, then whole seconds by long division: 61,500 ms gives 61 s,
        // shown as 1 minute and 1 second. fileSize must already be set by checkNeedsTranscode.
        long durationSeconds = (long) Math.ceil(videoDuration) / 1000;
        int minutes = (int) (durationSeconds / 60);
        int seconds = (int) Math.ceil(durationSeconds) - minutes * 60;

        ((TextView) findViewById(R.id.video_duration))
                .setText(String.format(getString(R.string.fileSizeLabelText), minutes, seconds, MediaFileUtils.formatFileSize(fileSize)));
    }

    /**
     * Returns the received intent unchanged with RESULT_CANCELED.
     */
    private View.OnClickListener createCancelListener()
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED, getIntent());

                finish();
            }
        };
    }

    @Override
    public void onDestroy()
    {
        // Releases the timeline and stops playback before the activity goes away, and drops the
        // hide tasks and progress loop that are still posted.
        handler.removeCallbacksAndMessages(null);
        if (findViewById(R.id.video_timeline_view) != null)
        {
            ((VideoTimelineView) findViewById(R.id.video_timeline_view)).destroy();
        }

        // Playback is paused before stopPlayback; failures are only printed, so super.onDestroy
        // still runs.
        if (findViewById(R.id.video_view) != null)
        {
            try
            {
                if (((VideoView) findViewById(R.id.video_view)).isPlaying())
                {
                    ((VideoView) findViewById(R.id.video_view)).pause();
                }

                ((VideoView) findViewById(R.id.video_view)).stopPlayback();
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    /**
     * Position and playing state are read before pausing, because isPlaying is false once paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        positionBeforeResume = ((VideoView) findViewById(R.id.video_view)).getCurrentPosition();
        wasPlaying = ((VideoView) findViewById(R.id.video_view)).isPlaying();
        ((VideoView) findViewById(R.id.video_view)).pause();
    }

    /**
     * Toggles playback. Before a start, lastSeekProgress is reset to 0 so the first tick can move
     * the bar, and a pending seek is applied. The progress loop is posted on every start. It stops
     * by itself once the player is paused, so pausing does not remove it.
     */
    public void onPlayPauseVideo(View view)
    {
        if (((VideoView) findViewById(R.id.video_view)).isPlaying())
        {
            ((VideoView) findViewById(R.id.video_view)).pause();
        }
        else
        {
            try
            {
                lastSeekProgress = 0;

                if (seekPending)
                {
                    ((VideoView) findViewById(R.id.video_view)).seekTo((int) roundToScale(((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).getProgress() * videoDuration, 2));

                    seekPending = false;
                }

                ((VideoView) findViewById(R.id.video_view)).start();
                handler.post(progressUpdater);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a first start both saved values are false and 0, so nothing happens. After a pause, the
     * saved position is restored even when the video was paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (wasPlaying || (positionBeforeResume > 0))
        {
            ((VideoView) findViewById(R.id.video_view)).seekTo(positionBeforeResume);

            if (wasPlaying)
            {
                ((VideoView) findViewById(R.id.video_view)).start();
                // The progress loop ended with the pause, so it starts again with the playback.
                handler.post(progressUpdater);
            }
        }
    }

    /**
     * These keys are read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("videoPositionBeforeResume", positionBeforeResume);
        outState.putBoolean("wasPlayingBeforeResume", wasPlaying);
        outState.putInt("currentSelectedInterval", selectedInterval);
        outState.putFloat("bitRate", bitRate);
    }

    /**
     * Returns the received intent with RESULT_OK and the selection, giving the start and the
     * length in seconds rounded to two decimals. Both values come from the handles times
     * videoDuration. Example: handles 0.25 and 0.75 of 62,000 ms give 15,500 and 31,000 ms, so
     * 15.5 and 31.0 s.
     */
    private View.OnClickListener createDoneListener()
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = getIntent();

                // The intent is the one from getIntent, so the existing croppedVideo extra is
                // overwritten with true.
                if (getIntent().hasExtra("croppedVideo"))
                    intent.putExtra("croppedVideo", true);

                float startPositionInSeconds = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() * videoDuration;
                float durationInSeconds = ((((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() - ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress()) * videoDuration);

                startPositionInSeconds = roundToScale(startPositionInSeconds / 1000, 2);
                durationInSeconds = roundToScale(durationInSeconds / 1000, 2);

                intent.putExtra("trimStartPosition", startPositionInSeconds);
                intent.putExtra("trimDuration", durationInSeconds);
                // bitRate is 0 unless it was entered in the settings dialog or restored from saved
                // state.
                intent.putExtra("bitRate", bitRate);

                setResult(RESULT_OK, intent);

                finish();
            }
        };
    }

    /**
     * Swaps the button's tag and icon: "p" becomes "s" with the play icon, and "s" becomes "p"
     * with the pause icon. It records the time of the interaction and makes the button visible
     * again. When the tag ends as "s", a hide check is scheduled for 1 s later. A non-null view
     * means a real click, which also toggles playback.
     */
    public void onShowPlayPauseButton(View view)
    {
        handler.removeCallbacks(createHideButtonTask());

        // Resets the 3 s countdown that the hide checks measure against.
        lastInteractionTime = new Date().getTime();

        if (findViewById(R.id.play_pause_video).getTag().toString().equals("p"))
        {
            findViewById(R.id.play_pause_video).setTag("s");

            ((Button) findViewById(R.id.play_pause_video)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fas_play, 0, 0, 0);
        }
        else if (findViewById(R.id.play_pause_video).getTag().toString().equals("s"))
        {
            findViewById(R.id.play_pause_video).setTag("p");

            ((Button) findViewById(R.id.play_pause_video)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.fas_pause, 0, 0, 0);
        }

        if (findViewById(R.id.play_pause_video).getVisibility() == View.INVISIBLE)
        {
            findViewById(R.id.play_pause_video).setVisibility(View.VISIBLE);
        }

        if (findViewById(R.id.play_pause_video).getTag().equals("s"))
        {
            // The first check runs after 1 s; it keeps rescheduling itself each second until 3 s
            // have passed since lastInteractionTime.
            handler.postDelayed(createHideButtonTask(), 1000);
        }

        if (view != null)
            onPlayPauseVideo(view);
    }

    /**
     * Clears every duration button's color and sets the handles for the chosen one.
     * duration0Seconds frees the handles and shows the nudge buttons. Any other button keeps the
     * start and sets the end a fixed length later. If that runs past the video, the selection is
     * anchored to the end instead. Playback is then paused and moved to the start.
     */
    public void onChangeTrimLength(View view)
    {
        handler.removeCallbacks(progressUpdater);

        ((TextView) findViewById(R.id.duration0Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration3Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration5Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration10Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration15Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration30Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration45Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration60Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration90Seconds)).setTextColor(Color.parseColor("#000000"));
        ((TextView) findViewById(R.id.duration120Seconds)).setTextColor(Color.parseColor("#000000"));

        float duration = videoDuration;
        float newStartSeconds = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() * duration;
        float newEndSeconds = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() * duration;

        if (view.getId() == R.id.duration0Seconds)
        {
            ((TextView) findViewById(R.id.duration0Seconds)).setTextColor(Color.parseColor("#000000"));

            selectedInterval = 0;

            // Only free selection shows the nudge buttons; a fixed interval hides them.
            setTrimButtonsVisible(true);
        }
        else
        {
            setTrimButtonsVisible(false);

            // Example: a 20,000 ms video with the start at 18,000 gives an end of 21,000, which is
            // past the end, so the end becomes 20,000 and the start 17,000. hideLongTrimButtons
            // removes every button longer than the video, so this start stays at or above 0.
            if (view.getId() == R.id.duration3Seconds)
            {
                newEndSeconds = newStartSeconds + 3000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 3000;
                }

                ((TextView) findViewById(R.id.duration3Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 3000;
            }
            else if (view.getId() == R.id.duration5Seconds)
            {
                newEndSeconds = newStartSeconds + 5000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 5000;
                }

                ((TextView) findViewById(R.id.duration5Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 5000;
            }
            else if (view.getId() == R.id.duration10Seconds)
            {
                newEndSeconds = newStartSeconds + 10000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 10000;
                }

                ((TextView) findViewById(R.id.duration10Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 10000;
            }
            else if (view.getId() == R.id.duration15Seconds)
            {
                newEndSeconds = newStartSeconds + 15000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 15000;
                }

                ((TextView) findViewById(R.id.duration15Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 15000;
            }
            else if (view.getId() == R.id.duration30Seconds)
            {
                newEndSeconds = newStartSeconds + 30000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 30000;
                }

                ((TextView) findViewById(R.id.duration30Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 30000;
            }
            else if (view.getId() == R.id.duration45Seconds)
            {
                newEndSeconds = newStartSeconds + 45000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 45000;
                }

                ((TextView) findViewById(R.id.duration45Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 45000;
            }
            else if (view.getId() == R.id.duration60Seconds)
            {
                newEndSeconds = newStartSeconds + 60000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 60000;
                }

                ((TextView) findViewById(R.id.duration60Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 60000;
            }
            else if (view.getId() == R.id.duration90Seconds)
            {
                newEndSeconds = newStartSeconds + 90000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 90000;
                }

                ((TextView) findViewById(R.id.duration90Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 90000;
            }
            else if (view.getId() == R.id.duration120Seconds)
            {
                newEndSeconds = newStartSeconds + 120000;

                if (newEndSeconds <= duration)
                {
                }
                else
                {
                    newEndSeconds = duration;
                    newStartSeconds = duration - 120000;
                }

                ((TextView) findViewById(R.id.duration120Seconds)).setTextColor(Color.parseColor("#dd0000"));

                selectedInterval = 120000;
            }
        }

        ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setLeftProgress(newStartSeconds / duration);
        ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setRightProgress(newEndSeconds / duration);
        ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());

        // Pausing and seeking to the new start shows the first frame of the selection.
        try
        {
            if (((VideoView) findViewById(R.id.video_view)).isPlaying())
            {
                ((VideoView) findViewById(R.id.video_view)).pause();

                findViewById(R.id.play_pause_video).setTag("s");

                onShowPlayPauseButton(null);
            }

            ((VideoView) findViewById(R.id.video_view)).seekTo((int) (duration * ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress()));
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());

        updateSelectionLabel();
    }

    /**
     * Moves one handle by 1,000 ms. The start moves right only while the gap stays above 1,500 ms,
     * and the end moves left only under the same condition. Moving the end right stops at the
     * video's end, and moving the start left stops at 0. Example: start 10,000 and end 11,400 give
     * 11,000 < 10,900, which is false, so the start stays.
     */
    public void onStepTrimDuration(View view)
    {
        float duration = videoDuration;
        float newStartSeconds = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() * duration;
        float newEndSeconds = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() * duration;

        if (view.getId() == R.id.nudgeStartRight)
        {
            if ((newStartSeconds + 1000) < (newEndSeconds - 500))
            {
                newStartSeconds += 1000;
            }
        }
        else if (view.getId() == R.id.nudgeEndRight)
        {
            newEndSeconds += 1000;

            if (newEndSeconds <= duration)
            {
            }
            else
            {
                newEndSeconds = duration;
            }
        }
        else if (view.getId() == R.id.nudgeStartLeft)
        {
            newStartSeconds -= 1000;

            if (newStartSeconds >= 0)
            {
            }
            else
            {
                newStartSeconds = 0;
            }
        }
        else if (view.getId() == R.id.nudgeEndLeft)
        {
            if ((newEndSeconds - 1000) > (newStartSeconds + 500))
            {
                newEndSeconds -= 1000;
            }
        }

        ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setLeftProgress(newStartSeconds / duration);
        ((VideoTimelineView) findViewById(R.id.video_timeline_view)).setRightProgress(newEndSeconds / duration);
        ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());

        // Like onChangeTrimLength, playback is paused and moved to the new start.
        try
        {
            if (((VideoView) findViewById(R.id.video_view)).isPlaying())
            {
                ((VideoView) findViewById(R.id.video_view)).pause();

                findViewById(R.id.play_pause_video).setTag("s");

                onShowPlayPauseButton(null);
            }

            ((VideoView) findViewById(R.id.video_view)).seekTo((int) (duration * ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress()));
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());

        updateSelectionLabel();
    }

    /**
     * GONE removes the four nudge buttons from the layout, rather than leaving blank space.
     */
    private void setTrimButtonsVisible(boolean show)
    {
        if (show)
        {
            findViewById(R.id.nudgeStartRight).setVisibility(View.VISIBLE);
            findViewById(R.id.nudgeEndRight).setVisibility(View.VISIBLE);
            findViewById(R.id.nudgeStartLeft).setVisibility(View.VISIBLE);
            findViewById(R.id.nudgeEndLeft).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.nudgeStartRight).setVisibility(View.GONE);
            findViewById(R.id.nudgeEndRight).setVisibility(View.GONE);
            findViewById(R.id.nudgeStartLeft).setVisibility(View.GONE);
            findViewById(R.id.nudgeEndLeft).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main handler every 50 ms while the video plays, and stops by itself once it is
     * paused. It maps the position into the selection and back to a fraction of the whole video.
     * The bar moves only forward past lastSeekProgress. When the position reaches the end handle,
     * seekToTrimStart pauses at the start; the next tick then sees playback stopped and ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (lock)
            {
                if (findViewById(R.id.video_view) != null && ((VideoView) findViewById(R.id.video_view)).isPlaying())
                {
                    float startSeek = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() * videoDuration;
                    float endSeek = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() * videoDuration;

                    // Same guard as in onSeekComplete: meeting handles would otherwise divide by
                    // zero.
                    if (startSeek == endSeek)
                    {
                        startSeek = endSeek - 0.01f;
                    }

                    float progress = (((VideoView) findViewById(R.id.video_view)).getCurrentPosition() - startSeek) / (endSeek - startSeek);

                    float segmentProgress = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getRightProgress() - ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress();

                    progress = ((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() + segmentProgress * progress;

                    // Ignoring smaller values keeps the bar from jumping back because of a
                    // position read taken before a seek finished.
                    if (progress > lastSeekProgress)
                    {
                        ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(progress);

                        lastSeekProgress = progress;
                    }

                    if (((VideoView) findViewById(R.id.video_view)).getCurrentPosition() >= endSeek)
                    {
                        try
                        {
                            seekToTrimStart();
                        }
                        catch (final Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    handler.postDelayed(progressUpdater, 50);
                }
            }
        }
    };

    /**
     * Toggles playback through the play/pause button path, then puts the seek bar and the player
     * on the left handle. After the file completes, the player is stopped, so the toggle starts it
     * again from the left handle. At the end handle it is playing, so the toggle pauses it there.
     */
    private void seekToTrimStart()
    {

        onShowPlayPauseButton(findViewById(R.id.play_pause_video));

        if (findViewById(R.id.video_seekbar_view) != null && findViewById(R.id.video_timeline_view) != null)
            ((VideoSeekBarView) findViewById(R.id.video_seekbar_view)).setProgress(((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress());

        try
        {
            if (findViewById(R.id.video_view) != null && findViewById(R.id.video_timeline_view) != null)
            {
                ((VideoView) findViewById(R.id.video_view)).seekTo((int) (((VideoTimelineView) findViewById(R.id.video_timeline_view)).getLeftProgress() * videoDuration));
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new check each time. After 3 s without interaction it hides the button while the
     * tag is "s". In every other case it checks again 1 s later. The loop ends only when the
     * button is hidden or onDestroy clears the handler.
     */
    private Runnable createHideButtonTask()
    {
        return new Runnable()
        {
            public void run()
            {
                if ((new Date().getTime() - lastInteractionTime) >= 3000)
                {
                    if (findViewById(R.id.play_pause_video).getTag().equals("s"))
                    {
                        findViewById(R.id.play_pause_video).setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        handler.postDelayed(createHideButtonTask(), 1000);
                    }
                }
                else
                {
                    handler.postDelayed(createHideButtonTask(), 1000);
                }
            }
        };
    }

    /**
     * Fetches a bit rate off the main thread and writes it into the settings dialog. Being a
     * static class, it holds no reference to the activity. The view is held through a
     * WeakReference, so the task does not keep a closed dialog's view in memory.
     */
    private static class BitRateLoadTask extends AsyncTask<Void, Void, Float>
    {
        /**
         * Cleared by the garbage collector once the dialog view is no longer referenced elsewhere.
         */
        private WeakReference<View> view;
        private String path;

        BitRateLoadTask(View view, String path)
        {
            this.view = new WeakReference<View>(view);
            this.path = path;
        }

        @Override
        protected Float doInBackground(Void... params)
        {
            try
            {
                // A view that is already gone skips the lookup and returns 0.
                if (view.get() != null)
                {
                    // Any exception from getBitrateKbps ends in the default result of 0.
                    return new FfmpegCommands().getBitrateKbps(path);
                }
            }
            catch (final Exception e)
            {
            }

            return 0f;
        }

        @Override
        protected void onPostExecute(Float result)
        {
            // The view may have been collected after the dialog closed, in which case nothing is
            // written.
            if (view.get() != null)
            {
                ((EditText) view.get().findViewById(R.id.bit_rate)).setText(String.format(Locale.US, "%.2f", result));
            }
        }
    }
}
