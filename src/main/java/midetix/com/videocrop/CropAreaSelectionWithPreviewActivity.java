/*
 * Plays the video passed in the launching intent inside a VideoView with a CropOverlayView on top,
 * lets the user shape a crop window, and returns that window mapped to video pixels in the result
 * intent. The window can be free form, a preset or screen-derived aspect ratio, a typed ratio, or
 * a typed pixel size. onCreate sets the video URI and shows a loading dialog. onPrepared then
 * records the player's size, runs startPreview and calls setupCropOverlay, which waits for layout
 * before sizing the overlay. The overlay's edges are read through the static Edge values, both for
 * the live size label and in finishWithCropArea. Playback position, play state, size, chosen
 * aspect button and bitrate are kept across pause and recreation through fields and the
 * saved-instance bundle.
 */
package midetix.com.videocrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.edmodo.cropper.cropwindow.edge.Edge;

import app.media.FFmpegHelper;
import app.media.MediaFileUtils;

import app.resources.BaseCropActivity;
import app.resources.VideoInfo;
import app.resources.VideoSize;

/**
 * 主要用来进行裁剪预览的activity
 */
public class CropAreaSelectionWithPreviewActivity extends BaseCropActivity {

    /**
     * Video dimensions in pixels, 0 while unknown. They are set from the player in onPrepared,
     * restored from the bundle, or read from metadata by updateCropSizeLabel, and they bound the
     * sizes accepted by the custom-size dialog.
     */
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    /**
     * Loading dialog created in onCreate only when the intent has extras. startPreview and the
     * error listener dismiss it inside try blocks, so a null or already closed dialog does not
     * stop them.
     */
    private ProgressDialog progressDialog;
    /**
     * Ratio terms passed to the overlay; both 0 means free form, which onChangeCropAspectRatio
     * turns into an unfixed ratio. They are not saved in the bundle, only the id of the button
     * that produced them.
     */
    private int aspectRatioX;
    private int aspectRatioY;
    /**
     * Bitrate typed or probed in the quality dialog, stored when the user saves it. It is 0 until
     * then unless restored from the bundle, and is returned as the "bitRate" extra.
     */
    private float bitRate;

    /**
     * A {@link Runnable} for updating the video playback bar.
     */
    private Runnable progressUpdater = new Runnable() {

        // Each pass reads the player position for the seek bar and the time label, then reposts
        // itself after 100 ms only while playing. The chain therefore stops on the first pass
        // after a pause, and every new start must post it again, as onPlayPauseVideo and onResume
        // do.
        public void run() {
            // Update the seek bar and the current time.
            if (findViewById(R.id.videoSeekBar) != null) {
                ((SeekBar) findViewById(R.id.videoSeekBar))
                        .setProgress(((VideoView) findViewById(R.id.previewVideoView)).getCurrentPosition());
                ((TextView) findViewById(R.id.currentTime)).setText(formatDuration(((VideoView) findViewById(R.id.previewVideoView)).getCurrentPosition()));
            }

            // If the video is playing, keep updating the bar.
            if (((VideoView) findViewById(R.id.previewVideoView)).isPlaying()) {
                findViewById(R.id.videoSeekBar).postDelayed(progressUpdater, 100);
            }
        }
    };
    /**
     * -1 until the first label update reads the rotation from the video's metadata.
     */
    private int rotation = -1;
    /**
     * Position in milliseconds captured in onPause and saved in the bundle. startPreview treats 0
     * as a fresh start, and onResume seeks back to any positive value.
     */
    private int savedPosition = 0;
    /**
     * Whether the player was running when onPause ran; onResume restarts playback when it is true.
     */
    private boolean wasPlaying = false;
    /**
     * View id of the last aspect option tapped, 0 for none. It is kept across recreation so
     * setupCropOverlay can replay the same choice once layout is done.
     */
    private int selectedAspectId = 0;

    /**
     * Splits milliseconds into hours, then minutes from the remainder, then whole seconds, and
     * drops the leftover milliseconds. For example, 3725000 ms gives 1 hour, a remainder of 125000
     * gives 2 minutes, and the final 5000 gives 5 seconds, so the result is "01:02:05". Negative
     * input throws instead of formatting.
     */
    private String formatDuration(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long remaining = duration - TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(remaining);
        remaining = remaining - TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(remaining);

        // The hour field is shown only from one hour upward, so 125000 ms comes out as "02:05".
        // Locale.US keeps the digits Latin whatever the device locale is.
        if (hours > (long) 0.0f) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The cancel button returns RESULT_CANCELED with the launching intent unchanged, so the caller
     * receives none of the crop extras.
     */
    private View.OnClickListener createCancelListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        };
    }

    /**
     * Fires on every change of the overlay's window, so the pixel-size label tracks the user's
     * drag.
     */
    private CropOverlayView.OnCropAreaUpdateListener createCropUpdateListener() {
        return new CropOverlayView.OnCropAreaUpdateListener() {
            @Override
            public void onCropAreaUpdated() {
                updateCropSizeLabel();
            }
        };
    }

    /**
     * Builds the preview's bounds from its layout edges but passes only their width and height on.
     * finishWithCropArea divides the video's dimensions by those two values to get its scale
     * factors.
     */
    private View.OnClickListener createCropClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rect bitmapRect = new Rect(findViewById(R.id.previewVideoView).getLeft(),
                        findViewById(R.id.previewVideoView).getTop(),
                        findViewById(R.id.previewVideoView).getRight(),
                        findViewById(R.id.previewVideoView).getBottom());


                // The selected video travels in the launching intent under this key, and its name
                // field is used as the file path.
                VideoInfo video = (VideoInfo) getIntent().getSerializableExtra(
                        "VideoGalleryActivity.EXTRA_SELECTED_VIDEO");

                finishWithCropArea(video.name, bitmapRect.width(), bitmapRect.height());
            }
        };
    }

    /**
     * Opens the quality dialog. It is preloaded from default shared preferences with an encoding
     * speed choice and a quality slider, and it starts a background probe that fills the bitrate
     * field. Saving writes speed and slider back to preferences and keeps the typed bitrate in
     * bitRate for the result intent.
     */
    private View.OnClickListener createQualityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CropAreaSelectionWithPreviewActivity.this);
                final View qualityView = View.inflate(CropAreaSelectionWithPreviewActivity.this, R.layout.dialog_quality, null);

                // A missing preference reads as "Fast". Any stored text other than "Default",
                // "Fast" or "Slow" checks the Medium button.
                String speed = PreferenceManager.getDefaultSharedPreferences(
                        CropAreaSelectionWithPreviewActivity.this).getString(CropAreaSelectionWithPreviewActivity.this.getString(R.string.pref_speed_key), "Fast");
                switch (speed) {
                    case "Default":
                        ((RadioButton) qualityView.findViewById(R.id.radioQualityDefault)).setChecked(true);
                        break;
                    case "Fast":
                        ((RadioButton) qualityView.findViewById(R.id.radioQualityFast)).setChecked(true);
                        break;
                    case "Slow":
                        ((RadioButton) qualityView.findViewById(R.id.radioQualitySlow)).setChecked(true);
                        break;
                    default:
                        ((RadioButton) qualityView.findViewById(R.id.radioQualityMedium)).setChecked(true);
                        break;
                }

                // The slider starts at the stored quality value, or at 20 when none has been
                // saved.
                int speedQuality = PreferenceManager.getDefaultSharedPreferences(
                        CropAreaSelectionWithPreviewActivity.this)
                        .getInt(CropAreaSelectionWithPreviewActivity.this.getString(R.string.pref_speed_quality_value), 20);

                ((SeekBar) qualityView.findViewById(R.id.qualityVolume)).setProgress(speedQuality);
                ((SeekBar) qualityView.findViewById(R.id.qualityVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only drags by the user refresh the number beside the slider. The value
                        // set from code above is written into that label separately further down.
                        if (fromUser) {
                            ((TextView) qualityView.findViewById(R.id.qualityVolumeValue)).setText(
                                    String.valueOf(progress));
                        }

                    }
                });

                // The description is HTML, and LinkMovementMethod together with clickability lets
                // any links inside it be followed.
                qualityView.findViewById(R.id.speedQualityDescription).setClickable(true);
                ((TextView) qualityView.findViewById(R.id.speedQualityDescription)).setMovementMethod(LinkMovementMethod.getInstance());

                ((TextView) qualityView.findViewById(R.id.speedQualityDescription)).setText(Html.fromHtml(getString(R.string.quality_desc)));
                ((TextView) qualityView.findViewById(R.id.qualityVolumeValue)).setText(
                        String.valueOf(speedQuality));
                VideoInfo video = (VideoInfo) getIntent().getSerializableExtra(
                        "VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                // Runs off the main thread and writes its result into the bitrate field only if
                // the dialog view is still reachable when it finishes.
                new AspectRatioTask(qualityView, video.name).execute();

                alertDialog.setPositiveButton(R.string.btn_save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int volume = ((SeekBar) qualityView
                                        .findViewById(R.id.qualityVolume))
                                        .getProgress();


                                // Reads the radio buttons back into the same strings used above.
                                // "Medium" is the fallback when none of the other three is
                                // checked.
                                String speed = ((RadioButton) qualityView
                                        .findViewById(R.id.radioQualityDefault)).isChecked() ? "Default" : (((RadioButton) qualityView
                                        .findViewById(R.id.radioQualityFast))
                                        .isChecked() ? "Fast" : (((RadioButton) qualityView
                                        .findViewById(R.id.radioQualitySlow))
                                        .isChecked() ? "Slow" : "Medium"));


                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CropAreaSelectionWithPreviewActivity.this).edit();
                                editor.putString(getString(R.string.pref_speed_key), speed);
                                editor.putInt(getString(R.string.pref_speed_quality_value), volume);
                                // apply() writes the preferences in the background, so the dialog
                                // closes without waiting for storage.
                                editor.apply();
                                // Empty or non-numeric bitrate text is ignored, which leaves
                                // bitRate at its previous value and still saves the speed
                                // settings.
                                try {
                                    bitRate = Float.parseFloat(((EditText) qualityView
                                            .findViewById(R.id.bitrate_et)).getText().toString().trim());

                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();

                            }
                        });

                alertDialog.setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.setView(qualityView);
                alertDialog.create().show();

            }
        };
    }

    /**
     * Returns 0 for empty text, non-numeric text or a number beyond the int range such as
     * "3000000000", and callers treat 0 as invalid. Negative numbers come back as parsed.
     */
    private int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Back returns RESULT_FIRST_USER with the launching intent, a code distinct from the cancel
     * button's RESULT_CANCELED. Registering with this activity as lifecycle owner removes the
     * callback when the activity is destroyed.
     */
    private void registerBackHandler() {
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_FIRST_USER, getIntent());
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Called from onPrepared. It defers work to the next global layout pass so the VideoView has
     * its final position and size, then fits the overlay to those bounds and wires the seek bar.
     * Nothing is registered when the activity is already finishing.
     */
    private void setupCropOverlay() {
        if (isFinishing()) {
            return;
        }

        findViewById(R.id.previewVideoView).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Right and bottom are built as left plus width and top plus height,
                        // giving the preview's rectangle in its parent's coordinates. The crop
                        // maths later subtracts the same left and top from the Edge values.
                        Rect bitmapRect = new Rect(findViewById(R.id.previewVideoView).getLeft(),
                                findViewById(R.id.previewVideoView).getTop(),
                                findViewById(R.id.previewVideoView).getWidth() + findViewById(R.id.previewVideoView).getLeft(),
                                findViewById(R.id.previewVideoView).getHeight() + findViewById(R.id.previewVideoView).getTop());
                        (findViewById(R.id.imageCropOverlay)).setVisibility(View.VISIBLE);
                        ((CropOverlayView) findViewById(R.id.imageCropOverlay)).setBitmapRect(bitmapRect);

                        // After recreation the remembered option is replayed, and
                        // onChangeCropAspectRatio also resets the window itself. If the id no
                        // longer resolves to a view, findViewById gives null, which that method
                        // handles as free form.
                        if (selectedAspectId != 0) {
                            onChangeCropAspectRatio(findViewById(selectedAspectId));
                        } else
                            ((CropOverlayView) findViewById(R.id.imageCropOverlay)).resetCropWindow();

                        ((SeekBar) findViewById(R.id.videoSeekBar))
                                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar SeekBar, int progress, boolean fromUser) {
                                        // Reacts only to drags by the user. A drag during playback
                                        // pauses first, then sets the tag to "s" so
                                        // onPlayPauseVideo takes its pause branch and shows the
                                        // play icon before the seek.
                                        if (fromUser) {
                                            if (((VideoView) findViewById(R.id.previewVideoView)).isPlaying()) {
                                                ((VideoView) findViewById(R.id.previewVideoView)).pause();
                                                findViewById(R.id.previewVideoView).setTag("s");
                                                onPlayPauseVideo(findViewById(R.id.playPauseButton));
                                            }

                                            ((VideoView) findViewById(R.id.previewVideoView)).seekTo(progress);
                                            ((TextView) findViewById(R.id.currentTime)).setText(formatDuration(progress));
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                });
                        // The listener removes itself after the first pass, so later layouts
                        // neither reset the crop window nor register the seek-bar listener again.
                        findViewById(R.id.previewVideoView).getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);


                        findViewById(R.id.previewVideoView).invalidate();

                    }
                });
    }

    /**
     * Turns the overlay window into video pixels for the cropInfo label. Metadata is read only
     * while size or rotation is still unknown, so once all three are known, later calls reuse the
     * fields. Rotation 0 scales the window directly. Other multiples of 90 scale it, rotate it
     * together with the whole frame, and shift both back to the origin.
     */
    private void updateCropSizeLabel() {
        if (videoHeight == 0 || videoWidth == 0 || rotation == -1) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(((VideoInfo) getIntent().getSerializableExtra(
                        "VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name);

                // Each dimension is parsed only when its key is present, so a missing value keeps
                // whatever onPrepared or the bundle already stored.
                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
                    videoHeight = Integer.parseInt(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }

                if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                    videoWidth = Integer.parseInt(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                }

                // A missing or non-numeric rotation tag leaves rotation at -1 and shows an error
                // dialog, and metadata is then read again on the next update. With -1, a
                // non-square video matches neither branch below, so the label shows the failure
                // text.
                try {
                    rotation = Integer.parseInt(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (Exception e) {

                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
                            CropAreaSelectionWithPreviewActivity.this);
                    dlgAlert.setTitle(R.string.error_title);
                    dlgAlert.setMessage(R.string.invalid_file_format_message);
                    dlgAlert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dlgAlert.show();
                }

            } finally {
                // Runs whether or not reading threw. release() is declared to throw IOException,
                // which is why that is caught along with runtime failures.
                try {
                    mediaMetadataRetriever.release();
                } catch (RuntimeException | IOException ex) {
                    ex.printStackTrace();
                }
            }

        }
        // Left null when no branch applies, and that selects the failure text at the end.
        RectF cropRect = null;
        // These start as the video's dimensions in swapped order only so the positivity test can
        // check that both are known. Every branch replaces them with preview-to-video scale
        // factors before they are used.
        float widthRatio = videoHeight;
        float heightRatio = videoWidth;
        if (widthRatio > 0 && heightRatio > 0) {
            // Example for rotation 0: a 1920x1080 video in a 960x540 preview gives ratios 2 and 2,
            // so an edge 100 px right of the preview's left maps to x 200.
            if (rotation == 0) {

                // scale from preview to video pixels
                widthRatio = videoWidth / (float) findViewById(R.id.previewVideoView)
                        .getWidth();
                heightRatio = videoHeight / (float) findViewById(R.id.previewVideoView)
                        .getHeight();

                cropRect = new RectF(
                        (Edge.LEFT.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getLeft()) * widthRatio,
                        (Edge.TOP.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getTop()) * heightRatio,
                        (Edge.RIGHT.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getLeft()) * widthRatio,
                        (Edge.BOTTOM.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getTop()) * heightRatio);


            } else if (rotation % 90 == 0
                    || (widthRatio == videoWidth && heightRatio == videoHeight)) {


                // For a quarter turn the file's height is spread across the preview's width and
                // its width down the preview's height. For example, 1920x1080 at rotation 90 in a
                // 540x960 preview gives 1080/540 = 2 and 1920/960 = 2.
                widthRatio = videoHeight / (float) findViewById(R.id.previewVideoView)
                        .getWidth();
                heightRatio = videoWidth / (float) findViewById(R.id.previewVideoView)
                        .getHeight();
                // Ten pixels are added to the top of the quarter-turn result. A half turn goes
                // back to the unswapped ratios and adds nothing.
                int paddingCorrection = 10;
                if (rotation == 180) {
                    widthRatio = videoWidth / (float) findViewById(R.id.previewVideoView)
                            .getWidth();
                    heightRatio = videoHeight / (float) findViewById(R.id.previewVideoView)
                            .getHeight();
                    paddingCorrection = 0;
                }
                Matrix rotationMatrix = new Matrix();
                // Rotates about the origin by the negative of the metadata rotation. mapRect
                // replaces each rectangle with the bounding box of its rotated corners, which
                // matches the rotated rectangle exactly for multiples of 90.
                rotationMatrix.setRotate(-rotation);

                // The whole preview in video pixels, anchored at (0,0). It is rotated alongside
                // the crop rectangle only to learn where the rotation moved the frame.
                RectF bitmapRect = new RectF(0, 0,
                        (findViewById(R.id.previewVideoView).getRight() - findViewById(R.id.previewVideoView)
                                .getLeft()) * widthRatio,
                        (findViewById(R.id.previewVideoView).getBottom() - findViewById(R.id.previewVideoView)
                                .getTop()) * heightRatio);


                RectF croppedBitmapRect = new RectF(
                        (Edge.LEFT.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getLeft()) * widthRatio,
                        (Edge.TOP.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getTop()) * heightRatio,
                        (Edge.RIGHT.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getLeft()) * widthRatio,
                        (Edge.BOTTOM.getCoordinate() - findViewById(R.id.previewVideoView)
                                .getTop()) * heightRatio);
                rotationMatrix.mapRect(bitmapRect);
                rotationMatrix.mapRect(croppedBitmapRect);

                // Rotating shifts the frame away from the origin. For rotation 90, a 1080x1920
                // frame becomes (0,-1080)-(1920,0), so translating both rectangles by (0,1080)
                // puts the frame at (0,0)-(1920,1080) and moves the crop rectangle by the same
                // offset.
                rotationMatrix.reset();
                rotationMatrix.setTranslate(-bitmapRect.left, -bitmapRect.top);
                rotationMatrix.mapRect(bitmapRect);
                rotationMatrix.mapRect(croppedBitmapRect);

                cropRect = new RectF(croppedBitmapRect.left, croppedBitmapRect.top + paddingCorrection,
                        croppedBitmapRect.right, croppedBitmapRect.bottom);

            }

            // The size is truncated to whole pixels for display, and the position is not shown.
            if (cropRect != null) {
                ((TextView) findViewById(R.id.cropInfo)).setText(String.format(
                        getString(R.string.cropped_video_information_format), (int) cropRect.width(), (int) cropRect.height()));
            } else {
                ((TextView) findViewById(R.id.cropInfo)).setText(R.string.video_information_failed);
            }
        }
    }

    /**
     * Called from onPrepared right after the player's dimensions are copied into the fields.
     */
    private void updateVideoSizeLabel() {
        ((TextView) findViewById(R.id.videoInfo)).setText(String.format(getString(R.string.video_information_format),
                videoWidth, videoHeight));
    }

    /**
     * Finish activity with the crop area mapped onto the original video
     *
     * @param videoFilePath Absolute path on filesystem to the video file
     * @param right       Width of the preview area
     * @param bottom      Height of the preview area
     */
    protected void finishWithCropArea(String videoFilePath, int right, int bottom) {
        // Stays null when no usable size is found or the rotation fits neither branch. The
        // activity then finishes without calling setResult.
        RectF croppedBitmapRect = null;
        // A local separate from the field. It stays 0 when the rotation tag cannot be parsed, so
        // the unrotated mapping is used in that case.
        int rotation = 0;
        String videoHeightString = null;
        String videoWidthString = null;

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        float videoBitmapHeight = 0;
        float videoBitmapWidth = 0;
        //Load the video
        try {

            try {
                // If the plain path is rejected, the failure goes to Crashlytics and the path is
                // retried through the overload taking a header map. A second failure is also
                // reported, and the metadata reads below still run.
                mediaMetadataRetriever.setDataSource(videoFilePath);
            } catch (IllegalArgumentException ex) {

                FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
                crashlyticsInstance.recordException(new RuntimeException("getCroppedAreaWithRespectToOriginalVideo:MediaMetadataRetriever:" + ex.getMessage()));

                try {
                    mediaMetadataRetriever.setDataSource(videoFilePath, new HashMap<>());
                } catch (Exception e) {
                    crashlyticsInstance.recordException(new RuntimeException("getCroppedAreaWithRespectToOriginalVideo:MediaMetadataRetriever:" + e.getMessage()));
                }

            }

            // Dimensions are kept as strings so an absent or empty value can be told apart and
            // trigger the fallbacks further down.
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
                videoHeightString = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            }

            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null) {
                videoWidthString = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            }

            try {
                rotation = Integer.parseInt(mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
                        CropAreaSelectionWithPreviewActivity.this);
                dlgAlert.setTitle(R.string.error_title);
                dlgAlert.setMessage(R.string.invalid_file_format_message);
                dlgAlert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }

        }

        // Size sources in order: metadata strings, then FFmpegHelper.getVideoSize on the file,
        // then the player's dimensions stored in onPrepared. Using the last source is reported to
        // Crashlytics.
        if (videoHeightString == null || videoWidthString == null || videoHeightString.length() == 0 || videoWidthString.length() == 0) {
            VideoSize resolution = FFmpegHelper.getVideoSize(videoFilePath);
            if (resolution != null) {
                videoBitmapHeight = resolution.getHeight();
                videoBitmapWidth = resolution.getWidth();
            } else {
                videoBitmapHeight = videoHeight;
                videoBitmapWidth = videoWidth;


                FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
                crashlyticsInstance.recordException(new RuntimeException("getCroppedAreaWithRespectToOriginalVideo:getFFMPEGResolution:" + "Method failed " + ""));
            }
        } else {
            videoBitmapHeight = Float.parseFloat(videoHeightString.trim());
            videoBitmapWidth = Float.parseFloat(videoWidthString.trim());
        }

        // Example for rotation 0: a 1280x720 video with a 640x360 preview gives ratios 2 and 2. A
        // window 50 px right of and 20 px below the preview's corner, 100x80 in size, becomes x
        // 100, y 40, 200x160.
        if (videoBitmapHeight > 0 && videoBitmapWidth > 0) {
            // A half turn keeps width and height on the same axes, so 180 maps like 0.
            if (rotation == 0 || rotation == 180) {

                // right and bottom are the preview's width and height. Dividing the float
                // dimensions by them keeps the fractional ratio, as in 1920/640 = 3.0.
                float wRatio = videoBitmapWidth / right;
                float hRatio = videoBitmapHeight / (float) bottom;


                croppedBitmapRect = new RectF(
                        (Edge.LEFT.getCoordinate() - findViewById(R.id.previewVideoView).getLeft()) * wRatio,
                        (Edge.TOP.getCoordinate() - findViewById(R.id.previewVideoView).getTop()) * hRatio,
                        (Edge.RIGHT.getCoordinate() - findViewById(R.id.previewVideoView).getLeft()) * wRatio,
                        (Edge.BOTTOM.getCoordinate() - findViewById(R.id.previewVideoView).getTop()) * hRatio);


            } else if (rotation % 90 == 0 || (videoBitmapHeight == videoWidth && videoBitmapWidth == videoHeight)) {

                float wRatio = videoBitmapHeight / right;
                float hRatio = videoBitmapWidth / (float) bottom;

                croppedBitmapRect = new RectF(
                        (Edge.LEFT.getCoordinate() - findViewById(R.id.previewVideoView).getLeft()) * wRatio,
                        (Edge.TOP.getCoordinate() - findViewById(R.id.previewVideoView).getTop()) * hRatio,
                        (Edge.RIGHT.getCoordinate() - findViewById(R.id.previewVideoView).getLeft()) * wRatio,
                        (Edge.BOTTOM.getCoordinate() - findViewById(R.id.previewVideoView).getTop()) * hRatio);
            }

        }
        // The launching intent is reused as the result, so its original extras, including the
        // selected video, go back to the caller with the crop values.
        Intent intent = getIntent();

        if (croppedBitmapRect != null) {
            // A present trimmedVideo extra is rewritten as true whatever value it carried.
            if (getIntent().hasExtra("trimmedVideo")) {
                intent.putExtra("trimmedVideo", true);
            }
            // All four crop extras are floats in video pixels. bitRate is whatever the quality
            // dialog last saved, or 0.
            intent.putExtra("CropAreaXPosition", croppedBitmapRect.left);
            intent.putExtra("CropAreaYPosition", croppedBitmapRect.top + 0);
            intent.putExtra("CropAreaWidth", croppedBitmapRect.width());
            intent.putExtra("CropAreaHeight", croppedBitmapRect.height());
            intent.putExtra("bitRate", bitRate);

            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Asks for two ratio terms and applies them as a fixed ratio on the overlay. The positive
     * button's real listener is attached through getButton after show(), replacing the empty one
     * from the builder, so invalid input keeps the dialog open and shows an error on the field at
     * fault.
     */
    public void showCustomAspectDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
                CropAreaSelectionWithPreviewActivity.this);
        final View dialogView = View.inflate(CropAreaSelectionWithPreviewActivity.this,
                R.layout.dialog_custom_size, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(getString(R.string.custom_aspect_ratio_dialog_title));
        ((EditText) dialogView.findViewById(R.id.width_et)).setHint(R.string.width_x_hint);
        ((EditText) dialogView.findViewById(R.id.height_et)).setHint(R.string.height_y_hint);

        // A listener is needed here for the dialog to create a positive button at all. The one
        // that does the work is set after show().
        dlgAlert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAlert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.setView(dialogView);
        final AlertDialog alertDialog = dlgAlert.create();
        alertDialog.show();

        Button positiveButton = alertDialog
                .getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String widthText = ((EditText) dialogView
                        .findViewById(R.id.width_et)).getText().toString()
                        .trim();
                String heightText = ((EditText) dialogView
                        .findViewById(R.id.height_et)).getText().toString()
                        .trim();

                if (widthText.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.width_et))
                            .setError("Please enter aspect ratio x");
                } else if (heightText.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.height_et))
                            .setError("Please enter aspect ratio y");
                } else {
                    int widthNo = parseIntSafe(widthText);
                    int heightNo = parseIntSafe(heightText);
                    // A zero term, or a number too large for an int, is rejected because the
                    // overlay takes the two numbers as a ratio.
                    if (widthNo == 0) {
                        ((EditText) dialogView.findViewById(R.id.width_et))
                                .setError("Should not be 0");
                    } else if (heightNo == 0) {
                        ((EditText) dialogView.findViewById(R.id.height_et))
                                .setError("Should not be 0");
                    } else {

                        // Unlike the preset options, this path does not reset the crop window.
                        // selectedAspectId stays the custom option's id, so after recreation the
                        // dialog opens again instead of restoring these terms.
                        aspectRatioX = widthNo;
                        aspectRatioY = heightNo;
                        ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                                .setAspectRatioX(aspectRatioX);
                        ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                                .setAspectRatioY(aspectRatioY);

                        ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                                .setFixedAspectRatio(true);
                        alertDialog.dismiss();
                    }
                }

            }
        });
    }

    /**
     * Asks for a crop size in video pixels and places a window of that size at the preview's
     * top-left corner by scaling to preview pixels. The same after-show button handling as the
     * ratio dialog keeps it open on bad input.
     */
    public void showCustomSizeDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
                CropAreaSelectionWithPreviewActivity.this);
        final View dialogView = View.inflate(CropAreaSelectionWithPreviewActivity.this,
                R.layout.dialog_custom_size, null);
        dlgAlert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAlert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgAlert.setView(dialogView);
        final AlertDialog alertDialog = dlgAlert.create();
        alertDialog.show();

        Button positiveButton = alertDialog
                .getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String widthText = ((EditText) dialogView
                        .findViewById(R.id.width_et)).getText().toString()
                        .trim();
                String heightText = ((EditText) dialogView
                        .findViewById(R.id.height_et)).getText().toString()
                        .trim();

                if (widthText.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.width_et))
                            .setError("Please enter width");
                } else if (heightText.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.height_et))
                            .setError("Please enter height");
                } else {
                    int widthNo = parseIntSafe(widthText);
                    int heightNo = parseIntSafe(heightText);
                    // Both zero cases, including text that failed to parse, show their error on
                    // the height field.
                    if (widthNo == 0 || heightNo == 0) {
                        ((EditText) dialogView.findViewById(R.id.height_et))
                                .setError("Invalid width or height");
                    } else if (widthNo > videoWidth) {
                        ((EditText) dialogView.findViewById(R.id.width_et))
                                .setError("Should not be greater than " + videoWidth);
                    } else if (heightNo > videoHeight) {
                        ((EditText) dialogView.findViewById(R.id.height_et))
                                .setError("Should not be greater than " + videoHeight);

                    } else {

                        // Example: a 1920x1080 video in a 960x540 preview gives ratios 0.5, so
                        // 800x600 becomes a 400x300 window. The int casts drop any fraction of a
                        // preview pixel.
                        float wRatio = findViewById(R.id.previewVideoView).getWidth() / (float) videoWidth;
                        float hRatio = (float) findViewById(R.id.previewVideoView).getHeight()
                                / (float) videoHeight;


                        Rect bitmapRect = new Rect(findViewById(R.id.previewVideoView)
                                .getLeft(), findViewById(R.id.previewVideoView).getTop(),
                                (int) (findViewById(R.id.previewVideoView).getLeft() + (widthNo * wRatio)),
                                (int) (findViewById(R.id.previewVideoView).getTop() + (heightNo * hRatio)));
                        ((CropOverlayView) findViewById(R.id.imageCropOverlay)).setSelectedCropWindow(bitmapRect);
                        alertDialog.dismiss();
                    }

                }

            }
        });

    }

    /**
     * On a fresh start, with position 0, it plays for 500 ms, pauses, calls onPlayPauseVideo
     * (whose effect follows the button's current tag) and closes the loading dialog. With a saved
     * position it only closes the dialog and leaves seeking to onResume.
     */
    protected void startPreview() {
        if (savedPosition == 0) {
            ((VideoView) findViewById(R.id.previewVideoView)).start();
            findViewById(R.id.previewVideoView).postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((VideoView) findViewById(R.id.previewVideoView)).pause();
                                                                    onPlayPauseVideo(findViewById(R.id.playPauseButton));
                                                                    try {
                                                                        progressDialog.dismiss();
                                                                    } catch (Exception e) {

                                                                    }
                                                                }
                                                            }
                    , 500);
        } else {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }

        }
    }

    /**
     * Click handler for the aspect options, also replayed with a remembered id. It paints every
     * option black, paints the chosen one and its paired label red, sets the ratio terms, resets
     * the overlay window and fixes or frees the ratio. A null view only selects free form in the
     * fields and colors, and leaves the overlay untouched.
     */
    public void onChangeCropAspectRatio(View v) {

        if (v != null) {

            // Stored before branching so that a custom choice is remembered too.
            selectedAspectId = v.getId();
            ((TextView) findViewById(R.id.free_form)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_5_by_4)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_18_by_9)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_18_by_9_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_22_by_9)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_22_by_9_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.native_screen_v)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.native_screen_h)).setTextColor(
                    Color.parseColor("#000000"));
            ((TextView) findViewById(R.id.native_video_v)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.native_video_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_16_by_9)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_16_by_9_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_9_by_16)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_9_by_16_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_7_by_5)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_2_by_1)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_3_by_2)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_1_by_1)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_2_by_3)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_4_by_5)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_5_hd)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_5_by_7)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.custom)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.sep_size)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_1_by_2)).setTextColor(Color
                    .parseColor("#000000"));

            // Zero terms mark free form, which the check after the reset turns into an unfixed
            // ratio.
            if (v.getId() == R.id.free_form) {
                aspectRatioX = 0;
                aspectRatioY = 0;
                ((TextView) findViewById(R.id.free_form)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.custom) {
                // Returns before the reset, so the current window and ratio stay until the dialog
                // is confirmed.
                showCustomAspectDialog();
                ((TextView) findViewById(R.id.custom)).setTextColor(Color
                        .parseColor("#dd0000"));
                return;
            } else if (v.getId() == R.id.sep_size) {
                // Also returns early. The size dialog positions the window itself and leaves the
                // fixed-ratio setting as it was.
                showCustomSizeDialog();
                ((TextView) findViewById(R.id.sep_size)).setTextColor(Color
                        .parseColor("#dd0000"));
                return;
            } else if (v.getId() == R.id.s_5_by_4) {
                aspectRatioX = 5;
                aspectRatioY = 4;
                ((TextView) findViewById(R.id.s_5_by_4)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_16_by_9) {
                aspectRatioX = 16;
                aspectRatioY = 9;
                ((TextView) findViewById(R.id.s_16_by_9)).setTextColor(Color
                        .parseColor("#dd0000"));
                ((TextView) findViewById(R.id.s_16_by_9_h)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_18_by_9) {
                aspectRatioX = 18;
                aspectRatioY = 9;
                ((TextView) findViewById(R.id.s_18_by_9)).setTextColor(Color
                        .parseColor("#dd0000"));
                ((TextView) findViewById(R.id.s_18_by_9_h)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_22_by_9) {
                aspectRatioX = 22;
                aspectRatioY = 9;
                ((TextView) findViewById(R.id.s_22_by_9)).setTextColor(Color
                        .parseColor("#dd0000"));
                ((TextView) findViewById(R.id.s_22_by_9_h)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.native_screen_v) {
                // Reduces the screen's pixel size by its greatest common divisor. For example,
                // 1080x2340 has divisor 180 and gives 6:13. In landscape the terms are swapped, so
                // either way the result is the portrait-shaped ratio.
                DisplayMetrics metrics = this.getResources().getDisplayMetrics();
                int gcd = MediaFileUtils.gcd(metrics.widthPixels, metrics.heightPixels);
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    aspectRatioX = metrics.widthPixels / gcd;
                    aspectRatioY = metrics.heightPixels / gcd;
                } else {
                    aspectRatioX = metrics.heightPixels / gcd;
                    aspectRatioY = metrics.widthPixels / gcd;
                }
                ((TextView) findViewById(R.id.native_screen_v)).setTextColor(Color
                        .parseColor("#dd0000"));
                ((TextView) findViewById(R.id.native_screen_h)).setTextColor(Color
                        .parseColor("#dd0000"));

            } else if (v.getId() == R.id.native_video_v) {
                // The same reduction with the opposite pairing. In portrait, X takes the height
                // term, so 1080x2340 gives 13:6, the landscape-shaped ratio, whichever way the
                // device is held.
                DisplayMetrics metrics = this.getResources().getDisplayMetrics();
                int gcd = MediaFileUtils.gcd(metrics.widthPixels, metrics.heightPixels);
                Configuration config = getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    aspectRatioX = metrics.widthPixels / gcd;
                    aspectRatioY = metrics.heightPixels / gcd;
                } else {
                    aspectRatioY = metrics.widthPixels / gcd;
                    aspectRatioX = metrics.heightPixels / gcd;
                }
                ((TextView) findViewById(R.id.native_video_v)).setTextColor(Color
                        .parseColor("#dd0000"));
                ((TextView) findViewById(R.id.native_video_h)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_9_by_16) {
                aspectRatioX = 9;
                aspectRatioY = 16;
                ((TextView) findViewById(R.id.s_9_by_16)).setTextColor(Color
                        .parseColor("#dd0000"));
                ((TextView) findViewById(R.id.s_9_by_16_h)).setTextColor(Color
                        .parseColor("#dd0000"));

            } else if (v.getId() == R.id.s_7_by_5) {
                aspectRatioX = 7;
                aspectRatioY = 5;
                ((TextView) findViewById(R.id.s_7_by_5)).setTextColor(Color
                        .parseColor("#dd0000"));

            } else if (v.getId() == R.id.s_3_by_2) {
                aspectRatioX = 3;
                aspectRatioY = 2;
                ((TextView) findViewById(R.id.s_3_by_2)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_2_by_1) {
                aspectRatioX = 2;
                aspectRatioY = 1;
                ((TextView) findViewById(R.id.s_2_by_1)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_1_by_1) {
                aspectRatioX = 1;
                aspectRatioY = 1;
                ((TextView) findViewById(R.id.s_1_by_1)).setTextColor(Color
                        .parseColor("#dd0000"));
                ((TextView) findViewById(R.id.s_5_hd)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_2_by_3) {
                aspectRatioX = 2;
                aspectRatioY = 3;
                ((TextView) findViewById(R.id.s_2_by_3)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_4_by_5) {
                aspectRatioX = 4;
                aspectRatioY = 5;
                ((TextView) findViewById(R.id.s_4_by_5)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_5_by_7) {
                aspectRatioX = 5;
                aspectRatioY = 7;
                ((TextView) findViewById(R.id.s_5_by_7)).setTextColor(Color
                        .parseColor("#dd0000"));
            } else if (v.getId() == R.id.s_1_by_2) {
                aspectRatioX = 1;
                aspectRatioY = 2;
                ((TextView) findViewById(R.id.s_1_by_2)).setTextColor(Color
                        .parseColor("#dd0000"));
            }

            // reset the crop window
            ((CropOverlayView) findViewById(R.id.imageCropOverlay)).resetCropWindow();

            // Only positive terms fix the ratio. Free form's zeros take the else branch and unfix
            // it.
            if (aspectRatioX > 0 && aspectRatioY > 0) {

                ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                        .setAspectRatioX(aspectRatioX);
                ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                        .setAspectRatioY(aspectRatioY);

                ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                        .setFixedAspectRatio(true);
            } else {
                ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                        .setFixedAspectRatio(false);
            }
        } else {
            // Selects free form without resetting the overlay or changing selectedAspectId.
            aspectRatioX = 0;
            aspectRatioY = 0;
            ((TextView) findViewById(R.id.free_form)).setTextColor(Color
                    .parseColor("#dd0000"));
            ((TextView) findViewById(R.id.s_5_by_4)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_18_by_9)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_18_by_9_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_22_by_9)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_22_by_9_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.native_screen_v)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.native_screen_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.native_video_v)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.native_video_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_16_by_9)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_16_by_9_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_9_by_16)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_9_by_16_h)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_7_by_5)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_2_by_1)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_3_by_2)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_1_by_2)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_1_by_1)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_5_hd)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_2_by_3)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_4_by_5)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.s_5_by_7)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.custom)).setTextColor(Color
                    .parseColor("#000000"));
            ((TextView) findViewById(R.id.sep_size)).setTextColor(Color
                    .parseColor("#000000"));

        }
    }

    /**
     * Sets up the layout and back handler and restores saved state. When extras are present it
     * attaches the prepared, completion and error listeners right after setting the URI. The three
     * buttons are wired in every case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before content is set, and it
        // throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_crop_with_preview);
        ((TextView) findViewById(R.id.top_heading)).setText(getString(R.string.crop_area_selection_title));
        registerBackHandler();

        // The keys match those written in onSaveInstanceState. The restored size is later
        // overwritten in onPrepared.
        if (savedInstanceState != null) {
            wasPlaying = savedInstanceState.getBoolean("wasPlayingBeforeResume");
            savedPosition = savedInstanceState.getInt("videoPositionBeforeResume");
            videoWidth = savedInstanceState.getInt("videoWidth");
            videoHeight = savedInstanceState.getInt("videoHeight");
            selectedAspectId = savedInstanceState
                    .getInt("selectedCropAreaType");
            bitRate = savedInstanceState.getFloat("bitRate");

        }

        // Without extras no URI, loading dialog or player listener is set, so progressDialog stays
        // null.
        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();

            final VideoInfo video = (VideoInfo) intent
                    .getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");

            ((VideoView) findViewById(R.id.previewVideoView))
                    .setVideoURI(Uri.fromFile(new File(video.name)));

            // Indeterminate and not cancelable, so it stays up until startPreview or the error
            // listener closes it.
            progressDialog = ProgressDialog.show(CropAreaSelectionWithPreviewActivity.this, "",
                    getString(R.string.video_preview_loading_message), true, false);


            ((VideoView) findViewById(R.id.previewVideoView)).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    new Date().getTime();
                    // The cast requires previewVideoView to be a FullScreenVideoView. The player's
                    // size is handed over only when the view does not already hold one.
                    if (!((FullScreenVideoView) findViewById(R.id.previewVideoView))
                            .hasVideoSize()) {
                        ((FullScreenVideoView) findViewById(R.id.previewVideoView))
                                .setVideoSize(mp.getVideoWidth(),
                                        mp.getVideoHeight());
                    }

                    final VideoInfo vid = (VideoInfo) getIntent()
                            .getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                    // A zero duration is filled from the player and written back into the intent,
                    // so later reads of the extra and the returned intent carry it.
                    if (vid.duration == 0) {
                        vid.duration = mp.getDuration();
                        getIntent().putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", vid);
                    }
                    ((SeekBar) findViewById(R.id.videoSeekBar)).setMax(((VideoView) findViewById(R.id.previewVideoView)).getDuration());

                    // The player's values replace any restored size before the label and the
                    // overlay set-up read them.
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    updateVideoSizeLabel();

                    // startPreview runs before setupCropOverlay. The overlay is sized only at the
                    // next layout pass.
                    startPreview();

                    setupCropOverlay();
                }
            });

            ((VideoView) findViewById(R.id.previewVideoView))
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        // Rewinds to the start, clears the progress display and toggles the play
                        // button through onPlayPauseVideo.
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ((VideoView) findViewById(R.id.previewVideoView)).seekTo(0);
                            ((SeekBar) findViewById(R.id.videoSeekBar)).setProgress(0);
                            ((TextView) findViewById(R.id.currentTime)).setText(formatDuration(((VideoView) findViewById(R.id.previewVideoView)).getCurrentPosition()));
                            onPlayPauseVideo(findViewById(R.id.playPauseButton));
                        }
                    });

            ((VideoView) findViewById(R.id.previewVideoView))
                    .setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                            // The what and extra codes are named only for the Crashlytics message.
                            // Unmatched codes leave the name empty.
                            String errorType = "";
                            switch (what) {
                                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                    switch (extra) {
                                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                            errorType = "MEDIA_ERROR_MALFORMED";
                                            break;
                                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                            errorType = "MEDIA_ERROR_TIMED_OUT";
                                            break;
                                        default:
                                            errorType = "MEDIA_ERROR_UNKNOWN";
                                            break;
                                    }
                                    break;
                                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                    errorType = "MEDIA_ERROR_SERVER_DIED";
                                    break;
                                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                    errorType = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                                    break;
                                default:
                                    break;
                            }

                            try {

                                FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
                                crashlyticsInstance.recordException(new RuntimeException("Crop/Trim Video:Error occurred while creating the Video preview:" + errorType));
                            } catch (Exception ignored) {
                            }

                            new AlertDialog.Builder(CropAreaSelectionWithPreviewActivity.this)
                                    .setMessage(R.string.error_unknown_while_creating_video_preview)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                ((VideoView) findViewById(R.id.previewVideoView)).stopPlayback();
                                            } catch (Exception ignored) {

                                            }
                                            // Result code 5 is returned only from this error path,
                                            // apart from the cancel and back codes.
                                            setResult(5, getIntent());
                                            finish();
                                        }
                                    })
                                    .setIcon(
                                            android.R.drawable.ic_dialog_alert).show();
                            // Returning true marks the error as handled, so the VideoView shows no
                            // dialog of its own and the completion listener is not called.
                            return true;
                        }
                    });

            ((CropOverlayView) findViewById(R.id.imageCropOverlay))
                    .setOnCropAreaUpdateListener(createCropUpdateListener());
        }

        findViewById(R.id.cancel_button).setOnClickListener(createCancelListener());
        findViewById(R.id.crop_button).setOnClickListener(createCropClickListener());
        findViewById(R.id.quality_button).setOnClickListener(createQualityClickListener());
    }

    /**
     * Reads position and play state before pausing. The order matters, because after pause()
     * isPlaying would report false.
     */
    @Override
    public void onPause() {
        super.onPause();
        savedPosition = ((VideoView) findViewById(R.id.previewVideoView)).getCurrentPosition();
        wasPlaying = ((VideoView) findViewById(R.id.previewVideoView)).isPlaying();
        ((VideoView) findViewById(R.id.previewVideoView)).pause();
    }

    /**
     * The button's tag holds its state: "p" means the next tap plays and "s" means it pauses.
     * Playing swaps to the pause icon and starts the progress updater after 1 s. Pausing happens
     * only when the player says it can pause, and otherwise tag and icon stay. Any other tag does
     * nothing.
     */
    public void onPlayPauseVideo(View v) {
        if (v.getTag().toString().equals("p")) {
            v.setTag("s");
            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_button_pause_s, 0, 0, 0);
            ((VideoView) findViewById(R.id.previewVideoView)).start();
            findViewById(R.id.videoSeekBar).postDelayed(progressUpdater, 1000);

        } else if (v.getTag().toString().equals("s")) {
            if (((VideoView) findViewById(R.id.previewVideoView)).canPause()) {
                v.setTag("p");
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_button_play_s, 0, 0, 0);
                ((VideoView) findViewById(R.id.previewVideoView)).pause();
            }
        }
    }

    /**
     * Acts only when something was saved. It seeks back, refreshes the seek bar and time, and sets
     * the tag to "p". If the video was playing, onPlayPauseVideo then takes its play branch and
     * updates icon and progress. Otherwise a single progress refresh is posted.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ((wasPlaying || savedPosition > 0)) {
            ((VideoView) findViewById(R.id.previewVideoView)).seekTo(savedPosition);
            ((SeekBar) findViewById(R.id.videoSeekBar))
                    .setProgress(((VideoView) findViewById(R.id.previewVideoView)).getCurrentPosition());
            ((TextView) findViewById(R.id.currentTime)).setText(formatDuration(savedPosition));

            findViewById(R.id.playPauseButton).setTag("p");
            if (wasPlaying) {
                ((VideoView) findViewById(R.id.previewVideoView)).start();
                onPlayPauseVideo(findViewById(R.id.playPauseButton));
            } else {
                findViewById(R.id.videoSeekBar).postDelayed(progressUpdater, 100);
            }
        }
    }

    /**
     * Writes the values that onCreate reads back. The ratio terms and custom dialog inputs are not
     * saved, only the id of the option that produced them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("videoPositionBeforeResume",
                savedPosition);
        outState.putBoolean("wasPlayingBeforeResume", wasPlaying);
        outState.putInt("videoWidth", videoWidth);
        outState.putInt("videoHeight", videoHeight);
        outState.putInt("selectedCropAreaType",
                selectedAspectId);
        outState.putFloat("bitRate", bitRate);

    }

    /**
     * Probes the file's bitrate in kbps through FfmpegCommands on a background thread and writes
     * it, with two decimals, into the dialog's bitrate field. The dialog view is held weakly so a
     * closed dialog can be collected. Any exception gives 0, shown as "0.00".
     */
    private static class AspectRatioTask extends AsyncTask<Void, Void, Float> {

        private WeakReference<View> viewWeakReference;
        private String videoPath;

        AspectRatioTask(View view, String videoPath) {
            viewWeakReference = new WeakReference<>(view);
            this.videoPath = videoPath;
        }

        @Override
        protected Float doInBackground(Void... params) {
            try {
                // Skips the probe when the dialog view is already gone, and then returns 0.
                if (viewWeakReference.get() != null) {
                    FfmpegCommands ffmpegCommands = new FfmpegCommands();
                    return ffmpegCommands.getBitrateKbps(videoPath);
                }
            } catch (Exception e) {

            }
            return 0f;
        }

        @Override
        protected void onPostExecute(Float result) {
            // Runs on the main thread. A view collected while the probe ran means the result is
            // dropped.
            if (viewWeakReference.get() != null) {
                ((EditText) viewWeakReference.get()
                        .findViewById(R.id.bitrate_et)).setText(String.format(Locale.US, "%.2f", result));
            }
        }
    }
}
