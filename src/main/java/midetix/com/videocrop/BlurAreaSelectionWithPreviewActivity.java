/*
 * Lets the user mark a region of a video to blur, or choose a decorative effect drawn along two
 * opposite edges, over a live preview, and returns the chosen geometry and settings to the calling
 * activity as intent extras. A TextureView hosts a MediaPlayer: when its surface becomes available
 * the player is prepared, and onPrepared starts the preview and installs a one-shot layout
 * listener that fits the preview to the video's aspect ratio and places the crop overlay. When a
 * paused frame changes, when the slider moves while paused, or on each progress tick during
 * playback, BlurBackgroundTask scales and blurs the current frame off the UI thread and hands it
 * to the overlay. Playback calls made before the player is ready are stored in pendingPlay and
 * pendingSeek and replayed in onPrepared. The Done button converts overlay coordinates from
 * preview pixels to output pixels and adds blur, watermark and chroma extras.
 */
package midetix.com.videocrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zipoapps.premiumhelper.PremiumHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.media.BitmapUtils;
import app.resources.BaseCropActivity;
import app.resources.ResIdMapper;
import app.resources.VideoInfo;
import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * Implements SurfaceTextureListener so that the TextureView's surface lifecycle both creates the
 * player (on availability) and tears it down (on destruction).
 */
public class BlurAreaSelectionWithPreviewActivity extends BaseCropActivity implements TextureView.SurfaceTextureListener {

    /**
     * Size in preview pixels of one effect band, set by applyBlurEffect and converted to output
     * pixels by finishWithCrop.
     */
    private int effectHeight;
    private int effectWidth;

    private Dialog dialog = null;
    /**
     * True from a BlurBackgroundTask's onPreExecute until its onPostExecute; each place that
     * starts a task checks it first, so a new blur does not start while one is running.
     */
    private boolean blurInProgress = false;
    /**
     * Shown in onCreate while the preview loads; dismissed by beginPreview or by the player's
     * error listener.
     */
    private ProgressDialog progressDialog;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture for the player; released in
     * onSurfaceTextureDestroyed.
     */
    private Surface playerSurface;
    /** The player's error listener, also told when the video can't be opened or prepared. */
    private MediaPlayer.OnErrorListener playerErrorListener;
    /**
     * First set from the player in onPrepared, then overwritten by the layout listener from the
     * file's metadata, where width and height are swapped for 90 and 270 degree rotation so they
     * describe the frame as displayed.
     */
    protected int videoWidth = 0, videoHeight = 0, videoRotation;

    private SeekBar blurLevelBar;
    /**
     * Effect band opacity in tenths, 0 to 10; applyBlurEffect resets it to 3 and finishWithCrop
     * passes it on as opacity / 10f.
     */
    private int opacity = 10;
    /**
     * Effect returned by the effect picker; null while plain region blur is active, which
     * finishWithCrop uses to decide whether to write the effect extras.
     */
    private ResIdMapper selectedEffect;
    /**
     * Created lazily by the first BlurBackgroundTask's onPreExecute and reused by every later
     * task.
     */
    private com.enrique.stackblur.b_2 stackBlur;
    /**
     * Orientation id returned by SelectBlurEffectOrientationActivity, which is only asked for
     * square videos; landscape ids put the effect bands left and right, anything else top and
     * bottom.
     */
    private int effectOrientation;
    /**
     * Request code for the orientation picker; the effect picker uses 10000 instead.
     */
    private int effectRequestCode = 9876;

    /**
     * Set from the settings dialog's text field; if the text is not a number, the previous value
     * stays.
     */
    private float bitRate;

    /**
     * Both hold view ids of the chosen option; onActivityResult sets them to 0 when a picker is
     * cancelled, which makes the next tap on any option count as a change.
     */
    private int cropAspectId = R.id.Original_AREA_TYPE;
    private int selectedBlurType = R.id.CHROMAKEY_BLUR_TYPE;

    /**
     * True only between onPrepared and onSurfaceTextureDestroyed; every player accessor checks it
     * because calls on an unprepared player throw.
     */
    private boolean playerReady = false;
    private boolean pendingPlay = false;
    private long pendingSeek = 0;

    /**
     * Saved only for users without a purchase, so onResume can put the normal thumb back after a
     * purchase.
     */
    private Drawable defaultThumb;
    /**
     * Purchase state when the activity was constructed; onResume compares it with the current
     * state to notice a purchase made while away.
     */
    private boolean isPremium = PremiumHelper.getInstance().hasActivePurchase();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call
        // cannot move below it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_blur_type);

        ((TextView) findViewById(R.id.toolBarHeader)).setText(getString(R.string.blur));
        registerBackHandler();

        // Restores the fields written by onSaveInstanceState; the blur type lives in a view tag
        // and is restored separately in onRestoreInstanceState.
        if (savedInstanceState != null) {
            wasPlayingBeforeResume = savedInstanceState.getBoolean("wasPlayingBeforeResume");
            videoPositionBeforeResume = savedInstanceState.getInt("videoPositionBeforeResume");
            videoWidth = savedInstanceState.getInt("videoWidth");
            videoHeight = savedInstanceState.getInt("videoHeight");
            videoRotation = savedInstanceState.getInt("videoRotation");
            cropAspectId = savedInstanceState.getInt("selectedCropAreaType");
            bitRate = savedInstanceState.getFloat("bitRate");
            selectedBlurType = savedInstanceState.getInt("selectedBlurType");
            effectOrientation = savedInstanceState.getInt("selectedEffectOrientationForSquareVideo");

        }

        // The whole preview, player and overlay setup depends on the intent carrying extras;
        // without them only the toolbar buttons are wired.
        if (getIntent().getExtras() != null) {
            // Indeterminate and not cancelable, so the user waits until beginPreview or the error
            // listener dismisses it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.blurring_video), true, false);
            blurLevelBar = findViewById(R.id.intensity_of_blur);
            // Users with a purchase get the live blur listener; others get a locked thumb and a
            // touch listener that opens the premium offer instead.
            if (PremiumHelper.getInstance().hasActivePurchase()) {
                blurLevelBar.setOnSeekBarChangeListener(createBlurLevelListener());
            } else {
                defaultThumb = blurLevelBar.getThumb();
                blurLevelBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.seek_thumb_locked, getTheme()));
                blurLevelBar.setOnTouchListener((v, event) -> onPremiumTouch(v,event));
            }

            ((CropOverlayView) findViewById(R.id.preview_crop_area)).initialize(this, true, hasWatermark());
            // The button tag "bus" selects overlay blur type 2; "bs" leaves the overlay's default.
            if (findViewById(R.id.blur_type).getTag().equals("bus")) {
                ((ImageButton) findViewById(R.id.blur_type)).setImageResource(R.drawable.ic_blur_on_white_24dp);
                ((CropOverlayView) findViewById(R.id.preview_crop_area)).setBlurType(2);
            }

            ((TextView) findViewById(R.id.toolBarHeader)).setText(R.string.crop);
            // Only the texture view is shown at first; the effect menu and the frame around the
            // preview stay hidden.
            findViewById(R.id.blur_menu).setVisibility(View.GONE);
            findViewById(R.id.video_preview_frame).setVisibility(View.GONE);
            findViewById(R.id.textureView).setVisibility(View.VISIBLE);

            if (findViewById(R.id.watermarkview) != null) {
                if (hasWatermark()) {
                    findViewById(R.id.watermarkview).setVisibility(View.VISIBLE);
                    int watermarkId = getResources().getIdentifier("watermark",
                            "raw", getPackageName());
                    InputStream is = null;
                    try {
                        is = getResources().openRawResource(watermarkId);
                        ((ImageView) findViewById(R.id.watermarkview)).setImageDrawable(Drawable
                                .createFromStream(is, "watermark"));
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Starts at 1 by 1 pixel; setupLayoutListener gives it its real size once the video's
            // dimensions are known, and BlurBackgroundTask skips frames until then.
            findViewById(R.id.textureView).setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            textureView = findViewById(R.id.textureView);
            // Setting the listener leads to onSurfaceTextureAvailable, which builds and prepares
            // the player.
            textureView.setSurfaceTextureListener(this);

        }

        // The toolbar buttons are wired whether or not the intent had extras.
        findViewById(R.id.toolBarBtBack).setOnClickListener(createCancelListener());
        findViewById(R.id.toolBarBtDone).setOnClickListener(createDoneListener());
        findViewById(R.id.bt_bitrate_settings).setOnClickListener(createSettingsListener());


    }

    /**
     * Returns the blur slider's progress multiplied by a factor that grows with the video's longer
     * side, from 2 at 400 pixels up to 8 above 1600. For example, 1920 by 1080 at progress 3 gives
     * 3 × 8 = 24, 720 by 1280 gives 3 × 6 = 18, and a side of exactly 1600 falls in the 1400 step
     * and gives 21; sides under 400 leave the progress as it is.
     */
    private int getChromaPower() {
        int maxDimension = videoWidth;
        if (maxDimension <= videoHeight) {
            maxDimension = videoHeight;
        }
        int progress = ((SeekBar) findViewById(R.id.intensity_of_blur)).getProgress();
        // larger videos need a stronger multiplier
        if (maxDimension > 1600) {
            progress *= 8;
        } else if (maxDimension >= 1400) {
            progress *= 7;
        } else if (maxDimension >= 1200) {
            progress *= 6;
        } else if (maxDimension >= 1000) {
            progress *= 5;
        } else if (maxDimension >= 800) {
            progress *= 4;
        } else if (maxDimension >= 600) {
            progress *= 3;
        } else if (maxDimension >= 400) {
            progress *= 2;
        }
        return progress;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each taken from what the larger unit
     * left over. For example, 3725000 ms gives 1 hour, a remainder of 125000 ms, 2 minutes and 5
     * seconds, so "01:02:05"; under an hour only minutes and seconds are shown, so 65000 ms gives
     * "01:05".
     */
    private String formatDuration(long millis) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        long hours = unit.toHours(millis);
        long remainder = millis - TimeUnit.HOURS.toMillis(hours);
        long minutes = unit.toMinutes(remainder);
        long seconds = unit.toSeconds(remainder - TimeUnit.MINUTES.toMillis(minutes));
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Consuming ACTION_DOWN keeps the SeekBar from handling the press and opens the premium offer
     * in its place; other actions are returned unhandled.
     */
    private boolean onPremiumTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PremiumHelper.getInstance().showPremiumOffering(BlurAreaSelectionWithPreviewActivity.this, "blur_area_selection");
            return true;
        }
        return false;
    }

    /**
     * Builds a bitmap the size of the blur background view holding the effect twice, once at one
     * edge and once mirrored at the opposite edge, then shows it at opacity 3 of 10. It must run
     * after setupLayoutListener has given the background view the preview's size, since every size
     * here comes from the two views' current dimensions.
     */
    private void applyBlurEffect(ResIdMapper resIdMapper) {

        Bitmap bitmap;
        View blurBackground = findViewById(R.id.preview_blur_background);
        View videoPreview = findViewById(R.id.textureView);


        // Portrait videos, and square videos not set to a landscape orientation, get bands at the
        // top and bottom; everything else gets bands at the left and right.
        if (videoHeight >= videoWidth && effectOrientation != R.id.Landscape && effectOrientation != R.id.ReverseLandscape) {

            int width = blurBackground.getWidth();
            // Each band takes 15% of the preview height; for a preview 843 wide and 1500 tall that
            // is 225 pixels.
            int bandHeight = (int) (videoPreview.getHeight() * 15.0 / 100.0);

            // shrink the effect until its height fits into 15% of the preview height
            effectWidth = width + 1;
            int candidateWidth;
            do {

                candidateWidth = effectWidth - 1;
                effectWidth = candidateWidth;

                effectHeight = (int) (candidateWidth * 1.0 / 1920.0 * 420.0 * 0.97);

            } while (effectHeight > bandHeight);
            // The width gets the same 0.97 factor as the height, so 843 becomes 817 and the effect
            // keeps its proportions with a margin.
            effectWidth = (int) (candidateWidth * 0.97);

            Bitmap effectBitmap = BitmapUtils.decodeResource(this,
                    resIdMapper.resId,
                    effectHeight,
                    effectWidth);

            // The copy for the bottom edge uses scale factors 1 and -1 about the bitmap's centre.
            Bitmap mirroredBitmap = BitmapUtils.scaleBitmap(effectBitmap, 1.0f, -1.0f, effectBitmap.getWidth() / 2.0f, effectBitmap.getHeight() / 2.0f);

            bitmap = Bitmap.createBitmap(blurBackground.getWidth(), blurBackground.getHeight(), Bitmap.Config.ARGB_8888);

            // Centres the effect inside its band; the division is done in integers before
            // conversion, so (225 - 178) / 2 gives 23 and (843 - 817) / 2 gives 13.
            float top = (bandHeight - effectHeight) / 2;
            float left = (width - effectWidth) / 2;

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(effectBitmap, left, top, null);
            // The bottom copy sits at height minus effect height minus top, so it is as far from
            // the bottom edge as the first copy is from the top.
            canvas.drawBitmap(mirroredBitmap, left, blurBackground.getHeight() - effectHeight - top, null);

        } else {

            // Same fitting with the axes swapped. For a preview 1080 wide and 607 tall, the band
            // is 162 wide; the loop starts at 606, giving a width of 606 / 1920 × 420 × 0.97 =
            // 128, which fits, and the height becomes 606 × 0.97 = 587.
            int height = blurBackground.getHeight();
            int bandWidth = (int) (videoPreview.getWidth() * 15.0 / 100.0);

            // shrink the effect until its width fits into 15% of the preview width
            effectHeight = height;
            int candidateHeight;
            do {

                candidateHeight = effectHeight - 1;
                effectHeight = candidateHeight;

                effectWidth = (int) (candidateHeight * 1.0 / 1920.0 * 420.0 * 0.97);

            } while (effectWidth > bandWidth);
            effectHeight = (int) (candidateHeight * 0.97);


            Bitmap effectBitmap = BitmapUtils.decodeResource(this,
                    resIdMapper.resId,
                    effectHeight,
                    effectWidth);


            // The copy for the right edge uses scale factors -1 and 1 about the bitmap's centre.
            Bitmap mirroredBitmap = BitmapUtils.scaleBitmap(effectBitmap, -1.0f, 1.0f, effectBitmap.getWidth() / 2.0f, effectBitmap.getHeight() / 2.0f);

            // For the 1080 by 607 example, left is (162 - 128) / 2 = 17 and top is (607 - 587) / 2
            // = 10; the right copy is placed as far from the right edge.
            float left = (bandWidth - effectWidth) / 2;
            float top = (height - effectHeight) / 2;

            bitmap = Bitmap.createBitmap(blurBackground.getWidth(), blurBackground.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(effectBitmap, left, top, null);
            canvas.drawBitmap(mirroredBitmap, blurBackground.getWidth() - effectWidth - left, top, null);

        }

        // A newly applied effect always starts at opacity 3, and the opacity slider is set to
        // match so the two agree.
        opacity = 3;
        blurBackground.setAlpha(opacity / 10f);
        ((SeekBar) findViewById(R.id.intensity_of_effect)).setProgress(opacity);

        ((ImageView) blurBackground).setImageBitmap(bitmap);
    }


    /**
     * Returns RESULT_CANCELED with the unchanged starting intent.
     */
    private View.OnClickListener createCancelListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlurAreaSelectionWithPreviewActivity.this.setResult(Activity.RESULT_CANCELED, BlurAreaSelectionWithPreviewActivity.this.getIntent());
                BlurAreaSelectionWithPreviewActivity.this.finish();
            }
        };
    }

    /**
     * Re-blurs the current frame when the blur level changes while paused; during playback
     * progressUpdater starts blur tasks on its own, so nothing is started here. Programmatic
     * changes, such as those from onStepBlurLevel, skip the purchase check and go straight to the
     * re-blur.
     */
    private SeekBar.OnSeekBarChangeListener createBlurLevelListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean byTouch) {

                if (byTouch && !PremiumHelper.getInstance().hasActivePurchase()) {
                    PremiumHelper.getInstance().showPremiumOffering(BlurAreaSelectionWithPreviewActivity.this, "blur_area_selection");
                } else if (!BlurAreaSelectionWithPreviewActivity.this.isPlaying() && !blurInProgress) {
                    new BlurBackgroundTask(textureView.getBitmap(), findViewById(R.id.textureView).getWidth(), findViewById(R.id.textureView).getHeight()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // do nothing
            }
        };
    }

    /**
     * Two result paths: the normal one hands the preview size to finishWithCrop, while the
     * "instacrop" path returns a square output size and the video scaled to fit it.
     */
    private View.OnClickListener createDoneListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(BlurAreaSelectionWithPreviewActivity.this.getIntent().hasExtra("instacrop"))) {
                    // Only the width and height of this rectangle are used, so finishWithCrop
                    // receives the preview's size in pixels.
                    Rect rect = new Rect(findViewById(R.id.textureView).getLeft(), findViewById(R.id.textureView).getTop(), findViewById(R.id.textureView).getRight(), findViewById(R.id.textureView).getBottom());

                    finishWithCrop(rect.width(), rect.height());
                } else {

                    Intent intent = BlurAreaSelectionWithPreviewActivity.this.getIntent();
                    if (BlurAreaSelectionWithPreviewActivity.this.getIntent().hasExtra("trimmedVideo"))
                        intent.putExtra("trimmedVideo", true);
                    intent.putExtra("instacrop", true);


                    // The square is 720 pixels unless both sides are smaller, in which case it is
                    // the longer side; for a 480 by 360 video it is 480.
                    int squareSize = 720;

                    if (videoWidth < squareSize && videoHeight < squareSize) {
                        if (videoHeight > videoWidth)
                            squareSize = videoHeight;
                        else
                            squareSize = videoWidth;
                    }

                    // Scale maps the longer side onto the square. For 1920 by 1080, scale is 720 /
                    // 1920 = 0.375, giving scaleWidth 720 and scaleHeight 405.
                    float scale = ((float) squareSize) / ((videoWidth <= videoHeight) ? videoHeight : videoWidth);

                    intent.putExtra("squareSize", squareSize);
                    intent.putExtra("scaleWidth", (videoWidth > videoHeight) ? squareSize : ((int) (videoWidth * scale)));
                    intent.putExtra("scaleHeight", (videoHeight > videoWidth) ? squareSize : ((int) (videoHeight * scale)));

                    intent.putExtra("bitRate", bitRate);
                    // addBlurExtras adds the extras both paths share and, because "squareSize" is
                    // present here, sizes the watermark from it.
                    BlurAreaSelectionWithPreviewActivity.this.setResult(RESULT_OK, BlurAreaSelectionWithPreviewActivity.this.addBlurExtras(intent));
                    BlurAreaSelectionWithPreviewActivity.this.finish();
                }
            }
        };
    }

    /**
     * Opens a dialog prefilled from the default shared preferences, with "Fast" and 20 as defaults
     * when nothing is stored, and saves the encoding speed and progress back on Save.
     */
    private View.OnClickListener createSettingsListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(BlurAreaSelectionWithPreviewActivity.this);
                final View settingsView = View.inflate(BlurAreaSelectionWithPreviewActivity.this, R.layout.bitrate_settings, null);
                int progress = PreferenceManager.getDefaultSharedPreferences(BlurAreaSelectionWithPreviewActivity.this).getInt(BlurAreaSelectionWithPreviewActivity.this.getString(R.string.ShowSettingsOnProcessVideoProgressKey), 20);
                String value = PreferenceManager.getDefaultSharedPreferences(BlurAreaSelectionWithPreviewActivity.this).getString(BlurAreaSelectionWithPreviewActivity.this.getString(R.string.EncodingSpeedKey), "Fast");

                // Any stored value other than the three named ones, "Medium" included, checks the
                // medium button.
                switch (value) {

                    case "Default":
                        ((RadioButton) settingsView.findViewById(R.id.SDefaultRadioButton)).setChecked(true);
                        break;
                    case "Slow":
                        ((RadioButton) settingsView.findViewById(R.id.SlowRadioButton)).setChecked(true);
                        break;
                    case "Fast":
                        ((RadioButton) settingsView.findViewById(R.id.FastRadioButton)).setChecked(true);
                        break;
                    default:
                        ((RadioButton) settingsView.findViewById(R.id.MdRadioButton)).setChecked(true);
                        break;
                }


                settingsView.findViewById(R.id.settings_notes).setClickable(true);
                ((TextView) settingsView.findViewById(R.id.settings_notes)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) settingsView.findViewById(R.id.settings_notes)).setText(Html.fromHtml(getString(R.string.settings_notes)));

                ((SeekBar) settingsView.findViewById(R.id.settings_progress)).setProgress(progress);
                ((SeekBar) settingsView.findViewById(R.id.settings_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags update the label; its initial text is set from the
                        // stored value after the listener is attached.
                        if (fromUser) {
                            ((TextView) settingsView.findViewById(R.id.settings_progress_value)).setText(String.valueOf(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                ((TextView) settingsView.findViewById(R.id.settings_progress_value)).setText(String.valueOf(progress));

                builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If none of the three named buttons is checked, "Medium" is saved, which
                        // the switch above maps back to the medium button.
                        int progress = ((SeekBar) settingsView.findViewById(R.id.settings_progress)).getProgress();
                        String value;
                        if (((RadioButton) settingsView.findViewById(R.id.SDefaultRadioButton)).isChecked()) {

                            value = "Default";

                        } else if (((RadioButton) settingsView.findViewById(R.id.FastRadioButton)).isChecked()) {

                            value = "Fast";

                        } else if (((RadioButton) settingsView.findViewById(R.id.SlowRadioButton)).isChecked()) {

                            value = "Slow";

                        } else {

                            value = "Medium";
                        }
                        // apply() writes the preferences asynchronously and does not report
                        // failure.
                        PreferenceManager.getDefaultSharedPreferences(BlurAreaSelectionWithPreviewActivity.this).edit().putString(BlurAreaSelectionWithPreviewActivity.this.getString(R.string.EncodingSpeedKey), value).putInt(BlurAreaSelectionWithPreviewActivity.this.getString(R.string.ShowSettingsOnProcessVideoProgressKey), progress).apply();
                        try {

                            // A parse failure is swallowed, so bitRate keeps its previous value.
                            bitRate = Float.parseFloat(((EditText) settingsView.findViewById(R.id.bt_srate)).getText().toString().trim());

                        } catch (Exception ex) {

                        }

                        dialogInterface.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();

                    }
                });

                // The bitrate estimate runs in the background and fills the field after the dialog
                // is already showing.
                VideoInfo videoInfo = (VideoInfo) BlurAreaSelectionWithPreviewActivity.this.getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                new BitrateEstimateTask(settingsView, videoInfo.name).execute();


                builder.setView(settingsView);
                builder.create().show();
            }
        };
    }


    /**
     * Static with a weak reference to the dialog view, so a running estimate does not keep a
     * closed dialog's views alive.
     */
    private static class BitrateEstimateTask extends AsyncTask<Void, Void, Float> {

        private WeakReference<View> viewRef;
        private String path;

        BitrateEstimateTask(View view, String path) {
            this.viewRef = new WeakReference<View>(view);
            this.path = path;
        }

        @Override
        protected Float doInBackground(Void... voids) {
            try {
                // Skips the estimate if the view is already gone; on any failure the result is 0.
                if (viewRef.get() != null) {
                    FfmpegCommands commands = new FfmpegCommands();
                    return commands.getBitrateKbps(path);
                }
            } catch (Exception ex) {

            }
            return 0f;
        }

        @Override
        protected void onPostExecute(Float result) {
            if (viewRef.get() != null) {
                ((EditText) viewRef.get().findViewById(R.id.bt_srate)).setText(String.format(Locale.US, "%.2f", result));
            }
        }
    }


    /**
     * For a fresh start at position 0, plays for 500 ms, pauses, toggles the play button through
     * onPlayPauseVideo and then dismisses the progress dialog; when a saved position exists,
     * onResume handles playback and only the dialog is dismissed here. Dismiss failures, such as
     * on a finished activity, are ignored.
     */
    private void beginPreview() {
        if (videoPositionBeforeResume == 0) {
            startPlayback();
            findViewById(R.id.textureView).postDelayed(new Runnable() {

                @Override
                public void run() {

                    BlurAreaSelectionWithPreviewActivity.this.pausePlayback();
                    BlurAreaSelectionWithPreviewActivity.this.onPlayPauseVideo(BlurAreaSelectionWithPreviewActivity.this.findViewById(R.id.playPauseBt));
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                    }
                }
            }, 500);
        } else {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Back returns result code 1, which differs from the RESULT_CANCELED that the toolbar back
     * button returns.
     */
    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                BlurAreaSelectionWithPreviewActivity.this.setResult(1, BlurAreaSelectionWithPreviewActivity.this.getIntent());
                BlurAreaSelectionWithPreviewActivity.this.finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Runs once on the container's next layout pass, since the listener removes itself at the end;
     * each onPrepared call installs a new one. It reads the size and rotation from the file, fits
     * the preview inside the container and places the crop overlay.
     */
    private void setupLayoutListener() {

        if (isFinishing())
            return;
        findViewById(R.id.video_preview_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {

                int screenWidth = findViewById(R.id.video_preview_container).getWidth();
                int screenHeight = findViewById(R.id.video_preview_container).getHeight();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                VideoInfo info = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                // Each metadata field is parsed on its own, so one that is missing or unreadable
                // keeps the field's earlier value without stopping the others.
                retriever.setDataSource(BlurAreaSelectionWithPreviewActivity.this, Uri.fromFile(new File(info.name)));
                try {
                    videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (Exception e) {
                }
                try {
                    videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } catch (Exception e) {
                }
                try {
                    videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                } catch (Exception e) {
                }
                try {
                    retriever.release();
                } catch (Exception e) {
                }

                // swap width and height for rotated videos
                if (videoRotation == 90 || videoRotation == 270) {
                    videoHeight = videoWidth + videoHeight;
                    videoWidth = videoHeight - videoWidth;
                    videoHeight = videoHeight - videoWidth;

                }
                int top = 0;
                int left = 0;
                int height = screenHeight;

                int width;

                // Landscape: the preview starts at full width and shrinks one pixel at a time
                // until its height fits. In a 1080 by 1500 container a 1920 by 1080 video gives
                // 1080 by 607, centred with top = (1500 - 607) / 2 = 446.
                if (videoWidth > videoHeight) {

                    if (getIntent().hasExtra("instacrop")) {

                        // In instacrop mode the width is cut down to the height, so the preview
                        // fits inside a square.
                        while (screenWidth > screenHeight) {

                            screenWidth = screenWidth - 1;
                        }


                    }
                    float aspectRatio = ((float) videoHeight) / videoWidth;
                    width = screenWidth;
                    height = (int) (width * aspectRatio);

                    while (height > screenHeight) {
                        width = width - 1;
                        height = (int) (width * aspectRatio);

                    }

                    top = (screenHeight - height) / 2;

                } else if (videoHeight > videoWidth) {
                    if (getIntent().hasExtra("instacrop")) {

                        while (screenHeight > screenWidth) {

                            screenHeight = screenHeight - 1;
                        }


                    }
                    float aspectRatio = ((float) videoWidth) / videoHeight;
                    height = screenHeight;
                    width = (int) (height * aspectRatio);
                    while (width > screenWidth) {
                        height = height - 1;
                        width = (int) (height * aspectRatio);

                    }


                    left = (screenWidth - width) / 2;

                } else {
                    width = screenWidth;
                }


                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                // Using the same margin on both sides keeps the preview centred inside the
                // container.
                params.setMargins(left, top, left, top);
                if (getIntent().hasExtra("instacrop")) {

                    params.gravity = Gravity.CENTER_VERTICAL;
                }
                textureView.setLayoutParams(params);

                findViewById(R.id.textureView).invalidate();
                // The overlay's bitmap rectangle is the preview's bounds in container coordinates,
                // and the blur background gets the same layout parameters so that applyBlurEffect
                // sizes the effect bands to the preview.
                if (!(getIntent().hasExtra("instacrop"))) {
                    Rect rect = new Rect(left, top, left + width, top + height);
                    findViewById(R.id.preview_crop_area).setVisibility(View.VISIBLE);

                    ((CropOverlayView) findViewById(R.id.preview_crop_area)).setBitmapRect(rect);
                    findViewById(R.id.preview_blur_background).setLayoutParams(params);

                    // Reapplies the saved crop aspect unless an effect is already chosen. A square
                    // video with square aspect sets the overlay directly, because
                    // onChangeCropAspectRatio would open the orientation picker again.
                    if (cropAspectId != 0 && selectedEffect == null) {

                        if (!(cropAspectId == R.id.Sq_AREA_TYPE && videoWidth == videoHeight)) {
                            onChangeCropAspectRatio(findViewById(cropAspectId));

                        } else {
                            ((CropOverlayView) findViewById(R.id.preview_crop_area)).setSquareAspect();


                        }


                    }


                    try {
                        findViewById(R.id.preview_crop_area).invalidate();
                    } catch (Exception ex) {
                    }

                }
                ((SeekBar) findViewById(R.id.video_preview)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


                    @Override
                    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                        // Only user drags act: playback is paused first and the play button is
                        // toggled, then the player seeks, or stores the position if it is not
                        // ready, and the time label follows.
                        if (fromTouch) {

                            if (isPlaying()) {

                                pausePlayback();

                                findViewById(R.id.video_preview_frame).setTag("s");

                                onPlayPauseVideo(findViewById(R.id.playPauseBt));
                            }

                            seekTo(value);
                            ((TextView) findViewById(R.id.video_pos_label)).setText(formatDuration(value));

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                        // do nothing
                    }
                });


                // Removing the listener here makes it one-shot; without this, every later layout
                // pass would refit the preview and re-read the file.
                findViewById(R.id.video_preview_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }


        });
    }

    private boolean hasWatermark() {
        return false;
    }

    /**
     * Converts the overlay's crop edges from preview pixels to output pixels. If both sides are at
     * most 720 the output is the video's own size; otherwise the longer side becomes 720, the
     * other follows the aspect ratio, and each is rounded down to an even number. A 1920 by 1080
     * video gives 720 by 405, rounded to 720 by 404; with a 1080 by 607 preview, xFactor is 720 /
     * 1080 ≈ 0.667 and yFactor 404 / 607 ≈ 0.666.
     */
    protected void finishWithCrop(int viewWidth, int viewHeight) {

        Intent intent = getIntent();
        if (getIntent().hasExtra("trimmedVideo"))
            intent.putExtra("trimmedVideo", true);

        final int sizeThreshold = 720;
        float xFactor;
        float yFactor;
        if (videoWidth <= sizeThreshold && videoHeight <= sizeThreshold) {
            xFactor = videoWidth / ((float) viewWidth);
            yFactor = videoHeight / ((float) viewHeight);
            intent.putExtra("videoWidth", videoWidth);
            intent.putExtra("videoHeight", videoHeight);
        } else {

            int scaleWidth;
            int scaleHeight;
            if (videoWidth > videoHeight) {
                double aspectRatio = (videoHeight * 1.0) / videoWidth;
                scaleWidth = sizeThreshold;
                scaleHeight = (int) (scaleWidth * aspectRatio);
            } else {
                double aspectRatio = (videoWidth * 1.0) / videoHeight;
                scaleHeight = sizeThreshold;
                scaleWidth = (int) (scaleHeight * aspectRatio);
            }
            if (scaleWidth % 2 != 0) scaleWidth--;
            if (scaleHeight % 2 != 0) scaleHeight--;

            intent.putExtra("scaleWidth", scaleWidth);
            intent.putExtra("scaleHeight", scaleHeight);
            intent.putExtra("scaleVideo", true);
            intent.putExtra("videoWidth", scaleWidth);
            intent.putExtra("videoHeight", scaleHeight);

            xFactor = scaleWidth / ((float) viewWidth);
            yFactor = scaleHeight / ((float) viewHeight);

        }


        // Edge coordinates are in the container's space; subtracting the texture view's left and
        // top makes them relative to the preview before scaling. A left edge at 540 with the
        // preview at left 0 becomes 540 × 0.667 = 360.
        RectF rect = new RectF((Edge.LEFT.getCoordinate() - findViewById(R.id.textureView).getLeft()) * xFactor, (Edge.TOP.getCoordinate() - findViewById(R.id.textureView).getTop()) * yFactor, (Edge.RIGHT.getCoordinate() - findViewById(R.id.textureView).getLeft()) * xFactor, (Edge.BOTTOM.getCoordinate() - findViewById(R.id.textureView).getTop()) * yFactor);

        intent.putExtra("CropAreaXPosition", rect.left);
        intent.putExtra("CropAreaYPosition", rect.top);
        intent.putExtra("CropAreaWidth", rect.width());
        intent.putExtra("CropAreaHeight", rect.height());

        // With the 128 by 587 band from the landscape example and xFactor 0.667, effectWidth
        // becomes 85 and effectHeight the output height, 404.
        if (selectedEffect != null) {

            intent.putExtra("selectedEffect", selectedEffect);
            // Effect size is converted from preview pixels to output pixels, and opacity is passed
            // as 0.0 to 1.0. On its long side a band spans the whole output; the 0.97 margin is
            // the preview's only.
            intent.putExtra("effectWidth", effectWidth > effectHeight ? intent.getIntExtra("videoWidth", 0) : (int) (effectWidth * xFactor));
            intent.putExtra("effectHeight", effectHeight >= effectWidth ? intent.getIntExtra("videoHeight", 0) : (int) (effectHeight * yFactor));
            intent.putExtra("opacity", opacity / 10f);
        }

        setResult(RESULT_OK, addBlurExtras(intent));
        finish();
    }

    /**
     * Adds the extras shared by both result paths: the blur flag, the watermark flag, the chroma
     * power from the slider, the watermark size and the blur type.
     */
    protected Intent addBlurExtras(Intent intent) {
        intent.putExtra("blur", true);
        intent.putExtra("watermark", hasWatermark());
        intent.putExtra("chromaPower", getChromaPower());

        int size;
        if (intent.hasExtra("squareSize"))
            size = intent.getIntExtra("squareSize", 0);
        else
            size = (videoRotation == 90 || videoRotation == 270) ? videoHeight : videoWidth;

        // The watermark is scaled against a 640-pixel reference: a size of 720 gives 720 / 640 ×
        // 200 = 225, so a watermark of 225 by 45; exactly 640 turns scaling off.
        if (size == 640) {
            intent.putExtra("scalewatermark", false);
        } else {
            float scale = (size / 640f) * 200f;
            intent.putExtra("scalewatermark", true);
            intent.putExtra("watermarkwidth", ((int) scale));
            intent.putExtra("watermarkheight", ((int) (scale / 5f)));
        }


        // Tag "bs" maps to 1 and any other tag to 2, the same mapping onSaveInstanceState uses.
        if (findViewById(R.id.blur_type) != null)
            intent.putExtra("blurType", !findViewById(R.id.blur_type).getTag().equals("bs") ? 2 : 1);


        return intent;
    }

    /**
     * Returns 0 while the player is missing or not prepared, and also when the player throws
     * IllegalStateException.
     */
    public int getCurrentPosition() {
        try {
            MediaPlayer mp = this.mediaPlayer;
            if (mp != null && playerReady)
                return mp.getCurrentPosition();
        } catch (IllegalStateException ex) {
        }
        return 0;
    }

    public int getDuration() {
        MediaPlayer mp = this.mediaPlayer;
        // Returns -1 while the player is missing or not prepared.
        return (mp != null && playerReady) ? mp.getDuration() : -1;
    }

    public boolean isPlaying() {
        MediaPlayer mp = this.mediaPlayer;
        return mp != null && playerReady && mp.isPlaying();
    }

    /**
     * Before the player is ready the position is stored in pendingSeek, and onPrepared seeks to
     * it.
     */
    public void seekTo(int position) {
        try {
            MediaPlayer mp = this.mediaPlayer;
            if (mp != null && playerReady)
                mp.seekTo(position);
            else
                pendingSeek = position;
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Clearing pendingPlay makes sure a start queued before preparation does not run after this
     * pause.
     */
    public void pausePlayback() {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null && playerReady) {
            try {
                if (mp.isPlaying()) {
                    mp.pause();
                }
            } catch (IllegalStateException e) {/* ignore */}
        }
        pendingPlay = false;
    }

    /**
     * Before the player is ready the start is queued in pendingPlay, and onPrepared performs it.
     */
    public void startPlayback() {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null && playerReady) {
            mp.start();
            pendingPlay = false;
        } else {
            pendingPlay = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10000 is the effect picker, reached directly or through the orientation
        // picker; effectRequestCode is the orientation picker.
        if (requestCode == 10000) {
            if (resultCode == Activity.RESULT_OK) {
                // On a chosen effect, the opacity slider is shown with range 0 to 10 starting at
                // 3; only user drags change the opacity and the background's alpha.
                final SeekBar blurIntensityBar = findViewById(R.id.intensity_of_effect);

                findViewById(R.id.effect_intensity_label).setVisibility(View.VISIBLE);
                blurIntensityBar.setVisibility(View.VISIBLE);
                blurIntensityBar.setMax(10);
                blurIntensityBar.setProgress(3);
                blurIntensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        if (b) {
                            opacity = i;
                            ImageView blurBackground = findViewById(R.id.preview_blur_background);
                            blurBackground.setAlpha(opacity / 10f);
                            blurBackground.invalidate();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Effect mode hides the crop controls, brings the effect layer in front of the
                // preview and marks the effect option in red.
                findViewById(R.id.crop_area_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.preview_blur_background).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.CHROMAKEY_BLUR_TYPE)).setTextColor(Color.parseColor("#000000"));

                ((TextView) findViewById(R.id.BS_BLUR_TYPE)).setTextColor(Color.parseColor("#dd0000"));

                findViewById(R.id.preview_blur_background).bringToFront();
                findViewById(R.id.video_preview_container).invalidate();

                // The overlay gets aspect mode 4 for landscape videos and for square videos whose
                // orientation is not portrait; all others get 3.
                int res = 3;

                if (videoHeight == videoWidth) {
                    if (effectOrientation != R.id.Portrait && effectOrientation != R.id.ReversePortrait)
                        res = 4;
                } else if (videoHeight < videoWidth)
                    res = 4;

                ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(res);
                // Storing the effect marks effect mode for finishWithCrop and the layout listener;
                // applyBlurEffect then draws it.
                selectedEffect = (ResIdMapper) data.getSerializableExtra("selectedEffect");
                applyBlurEffect(selectedEffect);

            } else {
                // On cancel both selections become 0 and the opacity controls are hidden, so the
                // next choice of either option counts as a change.
                cropAspectId = 0;
                selectedBlurType = 0;
                findViewById(R.id.effect_intensity_label).setVisibility(View.GONE);
                findViewById(R.id.intensity_of_effect).setVisibility(View.GONE);
            }
        } else if (requestCode == effectRequestCode) {
            if (resultCode == RESULT_OK) {

                // The orientation picker returns the orientation and which option opened it. The
                // effect option continues to the effect picker with a portrait flag; the square
                // crop option sets overlay aspect mode 2 for portrait orientations and 1
                // otherwise.
                effectOrientation = data.getIntExtra("selected_orientation", 0);
                int selectedEffect = data.getIntExtra("selectedEffect", 0);

                if (selectedEffect == R.id.BS_BLUR_TYPE) {
                    Intent intent = new Intent(this, NoCropChooseEffectDialog.class);
                    intent.putExtra("loadPortraitEffect", effectOrientation != R.id.Landscape && effectOrientation != R.id.ReverseLandscape);
                    startActivityForResult(intent, 10000);
                } else if (selectedEffect == (R.id.Sq_AREA_TYPE)) {
                    if (effectOrientation == R.id.Portrait || effectOrientation == R.id.ReversePortrait) {
                        ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(2);
                    } else {
                        ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(1);
                    }
                    ((TextView) findViewById(R.id.Original_AREA_TYPE)).setTextColor(Color.parseColor("#000000"));
                    ((TextView) findViewById(R.id.Sq_AREA_TYPE)).setTextColor(Color.parseColor("#dd0000"));


                }
            } else {
                cropAspectId = 0;
                selectedBlurType = 0;

            }
        }
    }


    /**
     * Toggles the button tag between "bs" and "bus" and the overlay blur type between 1 and 2;
     * switching to "bus" also starts a blur of the current frame unless one is running.
     */
    public void onBlurTypeChanged(View view) {

        if (view.getTag().equals("bs")) {
            view.setTag("bus");
            ((ImageButton) view).setImageResource(R.drawable.ic_blur_on_white_24dp);
            ((CropOverlayView) findViewById(R.id.preview_crop_area)).setBlurType(2);

            if (!blurInProgress)
                new BlurBackgroundTask(textureView.getBitmap(), findViewById(R.id.textureView).getWidth(), findViewById(R.id.textureView).getHeight()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        } else if (view.getTag().equals("bus")) {

            view.setTag("bs");
            ((ImageButton) view).setImageResource(R.drawable.ic_blur_off_white_24dp);
            ((CropOverlayView) findViewById(R.id.preview_crop_area)).setBlurType(1);
        }

    }

    /**
     * The effect option is handled even when already selected, so it can be picked again to choose
     * another effect; the region blur option only acts when it changes.
     */
    public void onChangeBlurType(View view) {

        if (view.getId() == R.id.BS_BLUR_TYPE || selectedBlurType != view.getId()) {
            selectedBlurType = view.getId();
            if (view.getId() == R.id.CHROMAKEY_BLUR_TYPE) {

                findViewById(R.id.crop_area_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.preview_blur_background).setVisibility(View.INVISIBLE);
                findViewById(R.id.effect_intensity_label).setVisibility(View.GONE);
                findViewById(R.id.intensity_of_effect).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.BS_BLUR_TYPE)).setTextColor(Color.parseColor("#000000"));

                ((TextView) findViewById(R.id.CHROMAKEY_BLUR_TYPE)).setTextColor(Color.parseColor("#dd0000"));

                // Square crop on a square video asks for an orientation first; on other videos it
                // sets overlay aspect mode 1 for landscape and 2 for portrait.
                if (cropAspectId == R.id.Sq_AREA_TYPE) {

                    if (videoHeight == videoWidth) {
                        Intent intent = new Intent(this, SelectBlurEffectOrientationActivity.class);
                        intent.putExtra("selectedEffect", R.id.Sq_AREA_TYPE);
                        intent.putExtra("selected_orientation", effectOrientation);
                        startActivityForResult(intent, effectRequestCode);
                    } else if (videoHeight < videoWidth) {
                        ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(1);
                    } else {
                        ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(2);
                    }

                } else if (cropAspectId == R.id.Original_AREA_TYPE) {

                    //unlocked aspect ratio:
                    ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(-1);
                }
                // The crop overlay comes back in front of the effect layer, and clearing
                // selectedEffect switches finishWithCrop back to plain region output.
                findViewById(R.id.preview_crop_area).bringToFront();
                findViewById(R.id.video_preview_container).invalidate();
                selectedEffect = null;
            } else if (view.getId() == R.id.BS_BLUR_TYPE) {

                // Square videos pick an orientation first, whose result then opens the effect
                // picker; other videos go straight to the effect picker, asking for portrait
                // effects when taller than wide.
                if (videoHeight == videoWidth) {
                    Intent intent = new Intent(this, SelectBlurEffectOrientationActivity.class);

                    intent.putExtra("selected_orientation", effectOrientation);
                    intent.putExtra("selectedEffect", R.id.BS_BLUR_TYPE);
                    startActivityForResult(intent, effectRequestCode);

                } else {
                    Intent intent = new Intent(this, NoCropChooseEffectDialog.class);
                    intent.putExtra("loadPortraitEffect", videoWidth < videoHeight);
                    startActivityForResult(intent, 10000);
                }
            }
        }


    }

    /**
     * For square videos the check always passes, so choosing the square option again reopens the
     * orientation picker. Otherwise, square crop sets overlay aspect mode 2 for portrait and 1 for
     * landscape, and the original option sets -1; the chosen label turns red and the other black.
     */
    public void onChangeCropAspectRatio(View view) {

        if ((videoWidth == videoHeight) || cropAspectId != view.getId()) {

            cropAspectId = view.getId();

            if (view.getId() == R.id.Sq_AREA_TYPE) {

                if (videoWidth == videoHeight) {
                    Intent intent = new Intent(this, SelectBlurEffectOrientationActivity.class);
                    intent.putExtra("selectedEffect", R.id.Sq_AREA_TYPE);
                    intent.putExtra("selected_orientation", effectOrientation);
                    startActivityForResult(intent, effectRequestCode);
                } else {

                    if (videoHeight > videoWidth) {
                        ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(2);
                    } else {
                        ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(1);
                    }
                    ((TextView) findViewById(R.id.Original_AREA_TYPE)).setTextColor(Color.parseColor("#000000"));

                    ((TextView) findViewById(R.id.Sq_AREA_TYPE)).setTextColor(Color.parseColor("#dd0000"));


                }
            } else if (view.getId() == R.id.Original_AREA_TYPE) {
                //unlocked aspect ratio:
                ((CropOverlayView) findViewById(R.id.preview_crop_area)).setAspectMode(-1);
                ((TextView) findViewById(R.id.Original_AREA_TYPE)).setTextColor(Color.parseColor("#dd0000"));
                ((TextView) findViewById(R.id.Sq_AREA_TYPE)).setTextColor(Color.parseColor("#000000"));


            }

        }

    }

    @Override
    public void onDestroy() {
        // Release failures are ignored, since the activity is ending anyway.
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position and play state are only recorded when the player is ready; onResume and
        // onSaveInstanceState read them.
        if (mediaPlayer != null && playerReady) {
            videoPositionBeforeResume = getCurrentPosition();
            wasPlayingBeforeResume = isPlaying();
            pausePlayback();
        }
    }

    /**
     * Tag "p" means paused: the button switches to stop, playback starts and the progress loop
     * begins with a 100 ms delay. Tag "s" means playing: the button switches to play and playback
     * pauses, after which the loop stops on its next tick because it only reposts while playing.
     */
    public void onPlayPauseVideo(View view) {
        if (view.getTag().toString().equals("p")) {
            view.setTag("s");
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_white_24dp, 0, 0, 0);
            startPlayback();
            findViewById(R.id.video_preview).postDelayed(progressUpdater, 100);
        } else if (view.getTag().toString().equals("s")) {
            view.setTag("p");
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_white_24dp, 0, 0, 0);
            pausePlayback();

        }
    }

    /**
     * Updates the seek bar and time label, and while playing reposts itself every 100 ms and
     * starts a blur of the current frame unless in instacrop mode or a blur is already running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (findViewById(R.id.video_preview) != null) {
                ((SeekBar) findViewById(R.id.video_preview)).setProgress(getCurrentPosition());
                ((TextView) findViewById(R.id.video_pos_label)).setText(formatDuration(getCurrentPosition()));
            }
            if (isPlaying()) {
                findViewById(R.id.video_preview).postDelayed(progressUpdater, 100);

                if (!BlurAreaSelectionWithPreviewActivity.this.getIntent().hasExtra("instacrop") && !blurInProgress) {

                    new BlurBackgroundTask(textureView.getBitmap(), findViewById(R.id.textureView).getWidth(), findViewById(R.id.textureView).getHeight()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }

            }
        }
    };

    /**
     * Playback position captured in onPause or restored from saved state; 0 means there is nothing
     * to restore, and onResume resets it to 0 once used.
     */
    private int videoPositionBeforeResume = 0;

    private boolean wasPlayingBeforeResume = false;

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // A missing key counts as 1, which restores the "bs" tag.
        findViewById(R.id.blur_type).setTag(state.getInt("blurType", 1) == 1 ? "bs" : "bus");
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the player is ready it seeks to the saved position and resumes play or, if it was
        // paused, refreshes the bar once. Forcing the tag to "p" makes onPlayPauseVideo switch the
        // button to stop and start the progress loop. When the player is not ready, the position
        // and play state go into the pending fields that onPrepared replays.
        if (wasPlayingBeforeResume || videoPositionBeforeResume > 0) {
            if (playerReady) {
                if (mediaPlayer != null) {
                    seekTo(videoPositionBeforeResume);
                    ((SeekBar) findViewById(R.id.video_preview)).setProgress(getCurrentPosition());
                }
                ((TextView) findViewById(R.id.video_pos_label)).setText(formatDuration(videoPositionBeforeResume));
                findViewById(R.id.playPauseBt).setTag("p");
                if (wasPlayingBeforeResume) {
                    if (mediaPlayer != null)
                        startPlayback();
                    onPlayPauseVideo(findViewById(R.id.playPauseBt));
                } else {
                    findViewById(R.id.video_preview).postDelayed(progressUpdater, 100);
                }
            } else {
                pendingPlay = wasPlayingBeforeResume;
                pendingSeek = videoPositionBeforeResume;
            }
            videoPositionBeforeResume = 0;
        }

        // A purchase made since construction unlocks the blur slider by attaching the live
        // listener, removing the touch block and restoring the saved thumb.
        if (isPremium != PremiumHelper.getInstance().hasActivePurchase()) {
            blurLevelBar.setOnSeekBarChangeListener(createBlurLevelListener());
            blurLevelBar.setOnTouchListener(null);
            blurLevelBar.setThumb(defaultThumb);
        }


    }

    /**
     * Keys must match those read in onCreate and onRestoreInstanceState; the blur type is stored
     * as 1 for tag "bs" and 2 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("videoPositionBeforeResume", videoPositionBeforeResume);
        state.putBoolean("wasPlayingBeforeResume", wasPlayingBeforeResume);
        state.putInt("videoWidth", this.videoWidth);
        state.putInt("videoHeight", this.videoHeight);
        state.putInt("videoRotation", this.videoRotation);
        state.putInt("selectedCropAreaType", this.cropAspectId);
        state.putInt("blurType", findViewById(R.id.blur_type).getTag().equals("bs") ? 1 : 2);
        state.putFloat("bitRate", this.bitRate);
        state.putInt("selectedBlurType", this.selectedBlurType);
        state.putInt("selectedEffectOrientationForSquareVideo", this.effectOrientation);
    }

    /**
     * Steps the blur slider by one within 0 to 8; setProgress then reaches the blur listener with
     * byTouch false, which re-blurs the paused frame.
     */
    public void onStepBlurLevel(View view) {
        int progress = ((SeekBar) findViewById(R.id.intensity_of_blur)).getProgress();
        if (view.getId() == R.id.blur_less_bt) {
            if (progress > 0) {
                ((SeekBar) findViewById(R.id.intensity_of_blur)).setProgress(progress - 1);
            }
        } else {
            if (progress < 8) {
                ((SeekBar) findViewById(R.id.intensity_of_blur)).setProgress(progress + 1);
            }
        }
    }


    /**
     * Builds a new player each time the texture becomes available. The listeners are attached
     * before the data source, and prepare runs synchronously on the UI thread; a failure there is
     * passed to the error listener as MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO, which the
     * switch reports as "MEDIA_ERROR_UNKNOWN" and shows the error dialog.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        try {
            mediaPlayer = new MediaPlayer();
            VideoInfo info = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {

                    // Marking the player ready first lets the seekTo and startPlayback calls below
                    // act directly instead of queuing again.
                    playerReady = true;

                    VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                    // A duration of 0 from the gallery is replaced by the player's and written
                    // back into the intent, so later readers of the extra see it.
                    if (videoInfo.duration == 0) {
                        videoInfo.duration = player.getDuration();
                        getIntent().putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", videoInfo);
                    }
                    ((SeekBar) findViewById(R.id.video_preview)).setMax(BlurAreaSelectionWithPreviewActivity.this.getDuration());
                    videoWidth = player.getVideoWidth();
                    videoHeight = player.getVideoHeight();

                    // Replays a seek and a start that arrived before preparation; both pending
                    // fields are cleared after beginPreview and the layout listener are set up.
                    if (pendingSeek != 0) {
                        seekTo((int) pendingSeek);
                    }

                    if (pendingPlay) {
                        startPlayback();
                    }

                    beginPreview();
                    setupLayoutListener();


                    pendingPlay = false;
                    pendingSeek = 0;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // At the end of the video, rewinds to 0, resets the bar and label, and toggles
                    // the play button back.
                    BlurAreaSelectionWithPreviewActivity.this.seekTo(0);
                    ((SeekBar) findViewById(R.id.video_preview)).setProgress(0);
                    ((TextView) findViewById(R.id.video_pos_label)).setText(formatDuration(getCurrentPosition()));
                    BlurAreaSelectionWithPreviewActivity.this.onPlayPauseVideo(findViewById(R.id.playPauseBt));
                }
            });
            mediaPlayer.setOnErrorListener(playerErrorListener = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                    }
                    // Only the listed codes produce a message; any other code leaves it empty, so
                    // nothing is logged and no dialog appears.
                    String msg = "";
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            msg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                            break;
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            msg = "MEDIA_ERROR_SERVER_DIED";
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            switch (extra) {
                                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                    msg = "MEDIA_ERROR_MALFORMED";
                                    break;
                                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                    msg = "MEDIA_ERROR_TIMED_OUT";
                                    break;
                                default:
                                    msg = "MEDIA_ERROR_UNKNOWN";
                            }
                    }
                    if (msg.length() > 0) {
                        // log crashes
                        try {
                            // The failure is recorded with Firebase Crashlytics; errors from the
                            // reporting call itself are ignored.
                            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Blur Video:Error occurred while creating the Video preview:" + msg));
                        } catch (Exception ex) {
                        }

                        new AlertDialog.Builder(BlurAreaSelectionWithPreviewActivity.this)
                                .setMessage(R.string.mediaplayer_error_occurred)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            mediaPlayer.release();
                                        } catch (Exception ex) {
                                        }
                                        // Result code 5 tells the caller the preview could not be
                                        // played.
                                        setResult(5, getIntent());
                                        finish();

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }

                    // Returning true marks the error as handled, so the player does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            // Set after the listeners, so that a file that can't be opened reaches the error
            // listener through the failed prepare below.
            mediaPlayer.setDataSource(info.name);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {

            e.printStackTrace();
            playerErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        // The surface is attached after prepare; a new Surface wraps the texture each time one
        // becomes available.
        mediaPlayer.setSurface(playerSurface = new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Resets and then releases the player and marks it not ready, so the accessors fall back
        // to their defaults until a new texture brings a new player.
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            try {
                mp.reset();
            } catch (Exception ex) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception ex) {
            }
            mediaPlayer = null;
            playerReady = false;

        }


        // The player's surface goes with its texture. True lets the view release the texture; a
        // new one comes with the next onSurfaceTextureAvailable, which builds a new player on it.
        if (playerSurface != null) {
            playerSurface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Each new frame while paused, such as after a seek, is blurred unless in instacrop mode or a
     * blur is already running; during playback progressUpdater starts the blurs instead.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (!isPlaying() && !getIntent().hasExtra("instacrop") && !blurInProgress) {
            new BlurBackgroundTask(textureView.getBitmap(), findViewById(R.id.textureView).getWidth(), findViewById(R.id.textureView).getHeight()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }


    /**
     * Inner class because it reads the blur slider and shares blurInProgress and stackBlur with
     * the activity. The frame is captured on the UI thread when the task is constructed.
     */
    public class BlurBackgroundTask extends AsyncTask<Void, Void, Bitmap> {
        private int width;
        private int height;
        private Bitmap source;
        private int radius = 0;

        BlurBackgroundTask(Bitmap source, int width, int height) {
            this.source = source;
            this.width = width;
            this.height = height;
            this.radius = ((SeekBar) findViewById(R.id.intensity_of_blur)).getProgress();
            // A progress of 0 gives radius 0; otherwise the radius is (progress + 1) × 5, so 1
            // gives 10 and 8 gives 45.
            this.radius = radius > 0 ? (radius + 1) * 5 : 0;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            try {
                // Requiring a width above 1 skips frames taken while the texture view is still at
                // its starting size of 1 by 1; a null frame from a texture that is not ready is
                // skipped as well.
                if (source != null && width > 1) {
                    Bitmap bitmap;
                    Bitmap blurredBitmap;
                    // The frame is scaled to the view's size before blurring, so the blurred
                    // bitmap matches the overlay's coordinates.
                    bitmap = Bitmap.createScaledBitmap(source, this.width, this.height, true);
                    blurredBitmap = BitmapUtils.blur(stackBlur, bitmap, radius);

                    return blurredBitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The flag is cleared in every outcome, even when the overlay throws, so a failed
            // update does not block later blurs.
            try {
                if (bitmap != null) {
                    try {

                        ((CropOverlayView) findViewById(R.id.preview_crop_area)).setBlurBackground(bitmap);

                    } catch (Throwable e) {
                        blurInProgress = false;
                        throw e;
                    }
                }
            } finally {
                blurInProgress = false;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread during the execute call, so the flag is already
            // set before any later check can start a second task.
            blurInProgress = true;
            if (stackBlur == null) {
                stackBlur = new com.enrique.stackblur.b_2();
            }
        }
    }
}
