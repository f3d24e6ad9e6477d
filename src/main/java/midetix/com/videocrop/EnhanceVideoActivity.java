/*
 * Lets the user play a chosen video, send a frame to a separate editor to tune brightness,
 * saturation, contrast and gamma, and return those values with a bitrate to the caller. When the
 * TextureView's surface appears, a MediaPlayer is prepared on it. Once it is prepared, the seek
 * bar, timeline and aspect ratio are bound, and each completed seek schedules a preview. A preview
 * captures the frame on screen, passes it to FfmpegCommands.executeHueContrast in an AsyncTask,
 * and shows the decoded result; it runs one task at a time and folds later requests into a single
 * rerun. Editor values come back through onActivityResult, and the following onResume refreshes
 * the preview; the enhance button returns everything via setResult after a usage-count and
 * purchase check.
 */
package midetix.com.videocrop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zipoapps.premiumhelper.PremiumHelper;

import app.media.MediaFileUtils;
import app.media.MediaPlayerController;
import app.resources.BaseCropActivity;
import app.resources.CropConstants;
import app.resources.VideoInfo;

import midetix.com.videocrop.ui.VideoTimelineView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class EnhanceVideoActivity extends BaseCropActivity implements TextureView.SurfaceTextureListener {
    /**
     * Request code for the split-screen editor; onActivityResult accepts a result only when its
     * code matches this value.
     */
    private int requestCode = 987;
    /**
     * Target bitrate handed back in returnResult; stays 0 until the settings dialog parses one or
     * a saved bundle restores it.
     */
    private float bitRate;
    /**
     * Filters start at the neutral constants, and runPreviewTask does nothing while all four still
     * equal them.
     */
    private float brightness = CropConstants.NEUTRAL_BRIGHTNESS;
    private float saturation = CropConstants.NEUTRAL_SATURATION;
    private float contrast = CropConstants.NEUTRAL_CONTRAST;
    private float gamma = CropConstants.NEUTRAL_GAMMA;

    /**
     * Slider positions forwarded to the editor so its seek bars open where they were left.
     */
    private int brightnessProgress = 50;
    private int saturationProgress = 100;
    private int contrastProgress = 50;
    private int gammaProgress = 75;

    /**
     * When true, onEnhanceClicked skips the usage-count gate; within this class it is assigned
     * only from a restored bundle.
     */
    private boolean hasWatchedRewardedAd = false;

    private ProgressDialog mProgressDialog;
    /**
     * Set just before the seek issued on prepare, so onPlayerSeekComplete waits 200 ms rather than
     * 100 ms for that first seek.
     */
    private boolean seekInProgress = false;
    /**
     * Path of enhanceable.png in the app files folder, set in onCreate; it is both where the
     * current frame is written and the input passed to executeHueContrast.
     */
    private String outputPath;
    /**
     * Created anew in each onSurfaceTextureAvailable; its MediaPlayer is released and nulled when
     * the surface is destroyed.
     */
    private MediaPlayerController player;
    /**
     * Kept so onSurfaceTextureDestroyed can release the Surface made for the player.
     */
    private Surface playerSurface;

    /**
     * Set after an accepted editor result so the next onResume shows the loader and refreshes the
     * preview, then cleared there.
     */
    private boolean returnedFromEditor = false;
    /**
     * True from an EnhancePreviewTask's construction until its onPostExecute; while it is set,
     * runPreviewTask queues instead of starting a second task.
     */
    private boolean previewRunning = false;
    /**
     * Records that at least one preview was requested during a running task; several such requests
     * collapse into one rerun.
     */
    private boolean reEnhanceQueued;

    /**
     * Created lazily by the first preview task and reused by later ones.
     */
    private FfmpegCommands enhancer;

    /**
     * Runs from onPlayerPrepared because the texture view is sized from the prepared video's width
     * and height. The seek bar is read as a percentage of the duration: with a 60000 ms video,
     * dragging to 25 seeks to 60000 * 25 / 100 = 15000 ms, and that seek's completion schedules a
     * preview. Programmatic progress changes cause no seek.
     */
    private void bindViews() {
        VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        ((AutoFitTextureView) findViewById(R.id.trimmer_video_surface)).setAspectRatio(player.getMediaPlayer().getVideoWidth(), player.getMediaPlayer().getVideoHeight());
        ((VideoTimelineView) findViewById(R.id.trimmer_timeline)).setVideoPath(videoInfo.name);
        ((SeekBar) findViewById(R.id.trimmer_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    player.seekTo(player.getMediaPlayer().getDuration() * progress / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        findViewById(R.id.trimmer_crop).setOnClickListener(view -> openSplitScreenActivity(view));
        findViewById(R.id.bar_back).setOnClickListener(view -> closeActivity(view));
    }

    private int readEnhancedVideosCount() {
        int pnomea = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_key_enhanced_videos_count",
                0);
        if (pnomea == 0) {
            //read file from storage if it exists
            try {
                File configFile = new File(Environment.getExternalStorageDirectory(), ".pnomea");
                if (configFile.exists()) {
                    try {
                        BufferedReader buf = new BufferedReader(new FileReader(configFile));
                        StringBuilder configContent = new StringBuilder();
                        String nl = "";
                        while ((nl = buf.readLine()) != null) {
                            configContent.append(nl);
                        }
                        pnomea = Integer.parseInt(configContent.toString().trim());
                        buf.close();
                    } catch (SecurityException e) {
                        // ignored
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return pnomea;
    }

    /**
     * Saves the frame currently shown on the texture view to outputPath, then opens the
     * split-screen editor with that path plus the current filter values and slider positions; its
     * answer arrives in onActivityResult under requestCode. A failed write is swallowed and the
     * editor is still started with the same path.
     */
    private void openSplitScreenActivity(View view) {
        FileOutputStream stream = null;
        try {
            Bitmap textureBitmap = ((TextureView) findViewById(R.id.trimmer_video_surface)).getBitmap();
            try {
                try {
                    stream = new FileOutputStream(outputPath);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    textureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (Exception e) {
                    // ignored
                }
                Intent in = new Intent(this, EnhanceImageActivitySplitScreen.class);
                in.putExtra("data", outputPath);
                in.putExtra("brightness", brightness);
                in.putExtra("saturation", saturation);
                in.putExtra("contrast", contrast);
                in.putExtra("gamma", gamma);
                in.putExtra("brightnessSeekBarProgress", brightnessProgress);
                in.putExtra("saturationSeekBarProgress", saturationProgress);
                in.putExtra("gammaSeekBarProgress", gammaProgress);
                in.putExtra("contrastSeekBarProgress", contrastProgress);
                startActivityForResult(in, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void closeActivity(View view) {
        finish();
    }

    private void onEnhanceClicked(View view) {
        // Past the REQUEST_PICK count, without a rewarded ad, the result is returned only when
        // PremiumHelper.getInstance().hasActivePurchase() is true. Otherwise showPremiumOffering is called with this activity and a tag, and the
        // activity stays open.
        if (readEnhancedVideosCount() > CropConstants.REQUEST_PICK && !hasWatchedRewardedAd) {
            if (!PremiumHelper.getInstance().hasActivePurchase()) {
                PremiumHelper.getInstance().showPremiumOffering(EnhanceVideoActivity.this, "enhance_video_activity");
            } else {
                returnResult();
            }
        } else {
            returnResult();
        }
    }

    /**
     * Posted from onResume; it goes through runPreviewTask, so the neutral check and the one-task
     * rule still apply.
     */
    private void refreshPreview() {
        runPreviewTask();
    }

    /**
     * Renders one enhanced preview of the frame on screen. The activity is held weakly so a
     * pending task does not keep a finished activity alive; the constructor sets previewRunning,
     * which onPostExecute clears.
     */
    private static class EnhancePreviewTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<EnhanceVideoActivity> activity;
        private Bitmap source;

        EnhancePreviewTask(EnhanceVideoActivity enhanceActivity) {
            activity = new WeakReference<>(enhanceActivity);
            enhanceActivity.previewRunning = true;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the frame is captured there before the background work
            // starts; a null bitmap makes doInBackground skip all work and return null.
            source = ((TextureView) activity.get().findViewById(R.id.trimmer_video_surface)).getBitmap();

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap out = null;
            try {
                if (activity.get() != null && source != null) {
                    FileOutputStream stream = null;
                    try {
                        // The captured frame is written to enhanceable.png, the same file as
                        // outputPath, which is the input path passed to executeHueContrast below.
                        stream = new FileOutputStream(new File(MediaFileUtils.getFilesFolderPath(activity.get()), "enhanceable.png"));
                        source.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();
                    } catch (Exception e) {
                        // ignored
                    }
                    if (activity.get().enhancer == null)
                        activity.get().enhancer = new FfmpegCommands();
                    // The filter values are passed in the order contrast, brightness, saturation,
                    // gamma, with enhanced.png as the output path; the empty strings, -1 and null
                    // are the same on every preview.
                    activity.get().enhancer.executeHueContrast(activity.get().outputPath, new File(MediaFileUtils.getFilesFolderPath(activity.get()), "enhanced.png").getAbsolutePath(),
                            activity.get().contrast, activity.get().brightness, activity.get().saturation, activity.get().gamma,
                            "", "", "", "", "", -1, null);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The result is read back from enhanced.png as ARGB_8888; if decoding fails or
                    // any earlier step throws, null is returned and onPostExecute sets a null
                    // bitmap on the preview.
                    out = BitmapFactory.decodeFile(new File(MediaFileUtils.getFilesFolderPath(activity.get()), "enhanced.png").getAbsolutePath(), options);
                }
            } catch (Exception e) {
                // ignored
            }
            return out;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (activity.get() != null) {

                // Shows the preview image and hides the loading indicator that onResume makes
                // visible after an editor result.
                if (activity.get().findViewById(R.id.iv_image_preview).getVisibility() == View.GONE) {
                    activity.get().findViewById(R.id.iv_image_preview).setVisibility(View.VISIBLE);
                }
                if (activity.get().findViewById(R.id.pb_load_video).getVisibility() == View.VISIBLE) {
                    activity.get().findViewById(R.id.pb_load_video).setVisibility(View.GONE);
                }
                ((ImageView) activity.get().findViewById(R.id.iv_image_preview)).setImageBitmap(result);
                // Cleared before the queue check; the follow-up task's constructor sets it back to
                // true.
                activity.get().previewRunning = false;
                // a preview was requested while this one was running
                if (activity.get().reEnhanceQueued) {
                    activity.get().reEnhanceQueued = false;
                    new EnhancePreviewTask(activity.get()).execute();
                }
            }
        }
    }

    /**
     * Handles the dialog's OK button. An empty or non-numeric bitrate leaves bitRate unchanged. A
     * parsed value is kept only in the field and leaves through returnResult or the saved bundle.
     * The preset and CRF go to default shared preferences, where showSettingsDialog reads them
     * next time.
     */
    private void applySettings(View view, DialogInterface dialogInterface, int which) {
        try {
            bitRate = Float.parseFloat(((EditText) view.findViewById(R.id.enhance_editbox_bitrate)).getText().toString().trim());
        } catch (Exception e) {
            //ignore
        }
        int crf = ((SeekBar) view.findViewById(R.id.enhance_seekbar_crf)).getProgress();
        String preset;
        if (((RadioButton) view.findViewById(R.id.enhance_rb_preset_default)).isChecked()) {
            preset = "Default";
        } else if (((RadioButton) view.findViewById(R.id.enhance_rb_preset_fast)).isChecked()) {
            preset = "Fast";
        } else if (((RadioButton) view.findViewById(R.id.enhance_rb_preset_slow)).isChecked()) {
            preset = "Slow";
        } else {
            // Covers the medium button and also the case where no preset button is checked.
            preset = "Medium";
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.key_preset), preset)
                .putInt(getString(R.string.key_crf), crf).apply();

        dialogInterface.dismiss();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Builds the encoder settings dialog from saved preferences, using CRF 20 and preset Fast when
     * nothing is stored. It also starts AutoValueTask to fill the bitrate box with the video's
     * measured bitrate.
     */
    private void showSettingsDialog(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_newenhance, null);
        TextView infoTextView;

        int crf = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.key_crf), 20);
        String preset = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_preset), "Fast");
        // Case order does not affect matching: Slow still selects its own button, and any other
        // string, Medium included, selects the medium button.
        switch (preset) {
            case "Default":
                ((RadioButton) dialogView.findViewById(R.id.enhance_rb_preset_default)).setChecked(true);
                break;
            case "Fast":
                ((RadioButton) dialogView.findViewById(R.id.enhance_rb_preset_fast)).setChecked(true);
                break;
            default:
                ((RadioButton) dialogView.findViewById(R.id.enhance_rb_preset_medium)).setChecked(true);
                break;
            case "Slow":
                ((RadioButton) dialogView.findViewById(R.id.enhance_rb_preset_slow)).setChecked(true);
                break;
        }

        dialogView.findViewById(R.id.enhance_tv_preset_info).setClickable(true);
        infoTextView = dialogView.findViewById(R.id.enhance_tv_preset_info);
        infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        infoTextView.setText(Html.fromHtml(getString(R.string.html_explanation_preset)));

        ((SeekBar) dialogView.findViewById(R.id.enhance_seekbar_crf)).setProgress(crf);
        ((SeekBar) dialogView.findViewById(R.id.enhance_seekbar_crf)).setOnSeekBarChangeListener(new ValueLabelListener(this, dialogView));
        ((TextView) dialogView.findViewById(R.id.enhance_tv_crf)).setText(String.valueOf(crf));


        dialog.setPositiveButton(R.string.okay, (dialog_, which) -> applySettings(dialogView, dialog_, which));
        dialog.setNegativeButton("Cancel", (dialog_, which) -> dismissDialog(dialog_, which));
        VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        // Runs in the background, so the bitrate box may be filled after the dialog is already
        // showing.
        new AutoValueTask(dialogView, videoInfo.name).execute();

        dialog.setView(dialogView);
        dialog.create().show();

    }

    /**
     * Measures the source video's bitrate with FfmpegCommands.getBitrateKbps off the UI thread and
     * writes it into the dialog's bitrate box. The dialog view is held weakly, and a failed lookup
     * yields 0, shown as 0.00.
     */
    private static class AutoValueTask extends AsyncTask<Void, Void, Float> {

        private WeakReference<View> view;
        private String videoPath;

        AutoValueTask(View view, String videoPath) {
            this.view = new WeakReference<>(view);
            this.videoPath = videoPath;
        }

        @Override
        protected Float doInBackground(Void... params) {
            Float originalBitRate = 0f;
            try {
                if (view.get() != null) {
                    originalBitRate = (new FfmpegCommands()).getBitrateKbps(this.videoPath);
                }
            } catch (Exception e) {
                // ignored
            }
            return originalBitRate;
        }

        @Override
        protected void onPostExecute(Float originalBitRate) {
            // Locale.US keeps a dot as the decimal separator, so Float.parseFloat in applySettings
            // can read the text back; 1234.5 is shown as 1234.50.
            if (view.get() != null) {
                ((EditText) view.get().findViewById(R.id.enhance_editbox_bitrate)).setText(String.format(Locale.US, "%.2f", originalBitRate));
            }
        }

    }

    private void finishFromDialog(DialogInterface dialogInterface, int which) {
        finish();
    }

    /**
     * Turns a player error code into a name and, when a name is found, shows a dialog whose button
     * finishes the activity. Codes not listed give an empty name and no dialog. Returning true
     * marks the error as handled, so MediaPlayer does not go on to call the completion listener.
     * For the prepare failure reported from onSurfaceTextureAvailable, MEDIA_ERROR_UNKNOWN with
     * MEDIA_ERROR_IO reaches the inner default and shows MEDIA_ERROR_UNKNOWN.
     */
    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        String errorMsg = "";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMsg = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        errorMsg = "MEDIA_ERROR_MALFORMED";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        errorMsg = "MEDIA_ERROR_TIMED_OUT";
                        break;
                    default:
                        errorMsg = "MEDIA_ERROR_UNKNOWN";
                        break;
                }
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorMsg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
        }
        if (errorMsg.length() > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error_compression_title).setMessage(getString(R.string.error_compression_message) + errorMsg).setPositiveButton(R.string.ok, (dialog_, which) -> finishFromDialog(dialog_, which));
            dialog.create().show();
        }
        return true;

    }

    /**
     * Completes setup once the player is ready. It dismisses the wait dialog, seeks to the
     * controller's stored position if that is nonzero and plays if a start is pending, then seeks
     * to the seek bar's percentage so that a preview follows when the seek completes. The stored
     * position and pending start are cleared afterwards so they apply once. bindViews runs last
     * because it needs the prepared video's size.
     */
    private void onPlayerPrepared(MediaPlayer mediaPlayer) {

        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
        }

        player.setPrepared(true);
        player.playAndPause();

        if (player.getPosition() != 0) {
            player.seekTo(player.getPosition());
        }
        if (player.isPendingStart())
            player.play();

        seekInProgress = true;
        // On first load the seek bar is at 0, so this seeks to 0 ms; that seek's completion still
        // starts the preview chain.
        player.seekTo(mediaPlayer.getDuration() * ((SeekBar) findViewById(R.id.trimmer_seekbar)).getProgress() / 100);

        player.setPendingStart(false);
        player.setPosition(0);
        bindViews();
    }

    /**
     * Runs for every finished seek, seek-bar drags included, and schedules a preview on the main
     * handler: 200 ms after the seek issued on prepare, 100 ms otherwise.
     */
    private void onPlayerSeekComplete(MediaPlayer mediaPlayer) {

        VideoCropApplication.getInstance().mainHandler.postDelayed(() -> runPreviewTask(), seekInProgress ? 200 : 100);
        seekInProgress = false;
    }

    private static void onPlayerCompletion(MediaPlayer mediaPlayer) {

    }

    /**
     * Sends the values back on the launching Intent itself with RESULT_OK and closes the activity.
     * The selected video and export directory are copied from that same Intent, and the ad flag
     * uses the key hasWatchedRewardedVideoAD, which differs from the saved-state key.
     */
    private void returnResult() {
        Intent result = getIntent();
        result.putExtra("brightness", brightness);
        result.putExtra("contrast", contrast);
        result.putExtra("saturation", saturation);
        result.putExtra("gamma", gamma);
        result.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));
        result.putExtra("exportDirectory", getIntent().getStringExtra("exportDirectory"));
        result.putExtra("bitRate", bitRate);
        result.putExtra("hasWatchedRewardedVideoAD", hasWatchedRewardedAd);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Switches the bottom bar from trimming controls to the enhance and settings buttons; called
     * after an accepted editor result and whenever a saved bundle exists.
     */
    private void showEnhancedControls() {
        //activate and attach onclick

        findViewById(R.id.trimmer_controls).setVisibility(View.GONE);
        findViewById(R.id.gallery_controls).setVisibility(View.VISIBLE);
        findViewById(R.id.enhance_button).setVisibility(View.VISIBLE);
        findViewById(R.id.enhance_button).setOnClickListener(view -> onEnhanceClicked(view));
        findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
        findViewById(R.id.settings).setVisibility(View.VISIBLE);
        findViewById(R.id.settings_button).setOnClickListener(createSettingsClickListener());
    }

    private View.OnClickListener createSettingsClickListener() {
        return view -> showSettingsDialog(view);
    }

    /**
     * Starts a preview only when at least one filter is off neutral. If a task is already running,
     * the request sets reEnhanceQueued instead, so three seeks during one render lead to just one
     * extra render when it ends.
     */
    private void runPreviewTask() {
        if (this.brightness != CropConstants.NEUTRAL_BRIGHTNESS || this.saturation != CropConstants.NEUTRAL_SATURATION || this.contrast != CropConstants.NEUTRAL_CONTRAST || this.gamma != CropConstants.NEUTRAL_GAMMA)
            if (!previewRunning) {
                new EnhancePreviewTask(this).execute();
            } else {
                reEnhanceQueued = true;
            }
    }

    /**
     * Accepts the editor's values only for this request code with RESULT_OK; a cancelled editor
     * leaves all state unchanged. Missing filter extras fall back to neutral, and missing slider
     * extras fall back to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            brightness = data.getFloatExtra("brightness", CropConstants.NEUTRAL_BRIGHTNESS);
            contrast = data.getFloatExtra("contrast", CropConstants.NEUTRAL_CONTRAST);
            saturation = data.getFloatExtra("saturation", CropConstants.NEUTRAL_SATURATION);
            gamma = data.getFloatExtra("gamma", CropConstants.NEUTRAL_GAMMA);
            brightnessProgress = data.getIntExtra("brightnessSeekBarProgress", 0);
            saturationProgress = data.getIntExtra("saturationSeekBarProgress", 0);
            contrastProgress = data.getIntExtra("contrastSeekBarProgress", 0);
            gammaProgress = data.getIntExtra("gammaSeekBarProgress", 0);
            showEnhancedControls();
            // onResume runs after this callback and uses the flag to refresh the preview with the
            // new values.
            returnedFromEditor = true;
        }
    }

    /**
     * Restores filter values, bitrate and the ad flag from any saved bundle, and shows the enhance
     * controls even when the bundle holds none of these keys. The wait dialog cannot be cancelled
     * and stays up until onPlayerPrepared, or a prepare failure, dismisses it. The video opens
     * only once the texture view's surface becomes available.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_photo_edit);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.enhance_video));
        if (icicle != null) {
            brightness = icicle.getFloat("brightnessFilterValue", CropConstants.NEUTRAL_BRIGHTNESS);
            saturation = icicle.getFloat("saturationFilterValue", CropConstants.NEUTRAL_SATURATION);
            contrast = icicle.getFloat("contrastFilterValue", CropConstants.NEUTRAL_CONTRAST);
            gamma = icicle.getFloat("gammaFilterValue", CropConstants.NEUTRAL_GAMMA);
            // No default is given, so a bundle without this key yields 0.
            bitRate = icicle.getFloat("bitRate");
            hasWatchedRewardedAd = icicle.getBoolean("hasWatchedRewardVideoAD");
            showEnhancedControls();
        }

        outputPath = new File(MediaFileUtils.getFilesFolderPath(this), "enhanceable.png").getAbsolutePath();
        mProgressDialog = ProgressDialog.show(this,
                "",
                getString(R.string.please_wait), true, false);
        ((TextureView) findViewById(R.id.trimmer_video_surface)).setSurfaceTextureListener(this);

    }

    @Override
    public void onDestroy() {
        // Releases the timeline view's resources when the layout holds one.
        if (findViewById(R.id.trimmer_timeline) != null) {
            ((VideoTimelineView) findViewById(R.id.trimmer_timeline)).release();
        }
        super.onDestroy();
    }

    /**
     * After an editor result, shows the loader and, if the player is already prepared, refreshes
     * the preview 200 ms later. Otherwise the loader is left for a preview task's onPostExecute to
     * hide.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (returnedFromEditor) {
            findViewById(R.id.pb_load_video).setVisibility(View.VISIBLE);
            if (player != null && player.isPrepared()) {
                VideoCropApplication.getInstance().mainHandler.postDelayed(() -> refreshPreview(), 200);
            }
            returnedFromEditor = false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys are written only when some filter differs from its start value. onCreate reads them
        // whenever a bundle exists, and an absent key gives the filter's start value.
        if (brightness != CropConstants.NEUTRAL_BRIGHTNESS || saturation != CropConstants.NEUTRAL_SATURATION || contrast != CropConstants.NEUTRAL_CONTRAST || gamma != CropConstants.NEUTRAL_GAMMA) {
            outState.putFloat("brightnessFilterValue", brightness);
            outState.putFloat("saturationFilterValue", saturation);
            outState.putFloat("contrastFilterValue", contrast);
            outState.putFloat("gammaFilterValue", gamma);
            outState.putFloat("bitRate", bitRate);
            outState.putBoolean("hasWatchedRewardVideoAD", hasWatchedRewardedAd);
        }
    }

    /**
     * Creates a fresh controller and MediaPlayer each time a surface appears and registers every
     * callback before the blocking prepare. It then attaches a new Surface on this texture and
     * keeps it in playerSurface. Any failure, such as an unreadable path, dismisses the wait
     * dialog and is reported through onPlayerError.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        player = new MediaPlayerController();
        player.setMediaPlayer(new MediaPlayer());
        try {
            VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
            player.getMediaPlayer().setDataSource(videoInfo.name);
            player.getMediaPlayer().setOnPreparedListener((mediaPlayer) -> onPlayerPrepared(mediaPlayer));
            player.getMediaPlayer().setOnSeekCompleteListener((mediaPlayer) -> onPlayerSeekComplete(mediaPlayer));
            player.getMediaPlayer().setOnCompletionListener((mediaPlayer) -> onPlayerCompletion(mediaPlayer));
            player.getMediaPlayer().setOnErrorListener((mediaPlayer, what, extra) -> onPlayerError(mediaPlayer, what, extra));
            if (player != null && player.getMediaPlayer() != null) {
                player.getMediaPlayer().prepare();
                player.getMediaPlayer().setSurface(playerSurface = new Surface(surfaceTexture));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A video that can't be opened or prepared is reported as the player's own errors are.
            mProgressDialog.dismiss();
            onPlayerError(player.getMediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Tears the player down with reset and then release, ignoring any failure of either. The
     * controller then drops the player and is marked unprepared, so onResume schedules no refresh
     * until a new surface prepares a new player.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player.getMediaPlayer() != null) {
            try {
                player.getMediaPlayer().reset();
            } catch (Exception ignored) {

            }
            try {
                player.getMediaPlayer().release();
            } catch (Exception ignored) {

            }
            player.setMediaPlayer(null);
            player.setPrepared(false);
        }
        // The player's surface goes with its texture. Returning true lets the TextureView release
        // the SurfaceTexture itself.
        if (playerSurface != null) {
            playerSurface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
