/*
 * Lets the user tune brightness, saturation, contrast and gamma of a still image, then returns the
 * chosen values and their slider positions to the caller. The image named by the "data" extra is
 * shown full size. Once that view reports its drawn size, the right half is cut out, written to
 * _enhanced.png and becomes the input, so the processed half lies over the right side of the
 * original. Each EnhanceTask run passes the input and the four current values to FfmpegCommands,
 * decodes the enhanced.png it writes and shows it. The processing and pendingUpdate flags are
 * shared between the UI handlers and the task, so slider and reset requests made while a task runs
 * are folded into a single rerun.
 */
package midetix.com.videocrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.media.MediaFileUtils;
import app.resources.BaseCropActivity;
import app.resources.CropConstants;

/**
 * One shared seek bar edits whichever of the four labels is selected; its range and position are
 * swapped each time another label is chosen.
 */
public class EnhanceImageActivity extends BaseCropActivity implements View.OnClickListener {

    /**
     * Filter values handed to FfmpegCommands and returned on Done; the slider handler derives them
     * from the positions below.
     */
    private float brightness = CropConstants.NEUTRAL_BRIGHTNESS;
    private float saturation = CropConstants.NEUTRAL_SATURATION;
    private float contrast = CropConstants.NEUTRAL_CONTRAST;
    private float gamma = CropConstants.NEUTRAL_GAMMA;
    private String imagePath;

    /**
     * Raw seek bar positions for each control. Only the position-to-value mapping is coded, so the
     * shared slider is restored from these, not from the values, when a label is reselected.
     */
    private int saturationProgress = 100;
    private int brightnessProgress = 50;
    private int contrastProgress = 50;
    private int gammaProgress = 75;

    /**
     * Created lazily on the first background run and then reused by every later EnhanceTask.
     */
    private FfmpegCommands enhancer;
    private Handler handler = null;
    /**
     * Set when a rerun is asked for while a task is running; onPostExecute clears it and starts
     * one more task.
     */
    private boolean pendingUpdate;
    /**
     * Id of the label whose value the shared seek bar edits, or -1 when none is selected.
     */
    private int selectedControl = -1;
    /**
     * True from the moment an EnhanceTask is constructed until its onPostExecute runs.
     */
    private boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over intent extras, so a recreated screen keeps edits made since it
        // opened; the keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            brightness = savedInstanceState.getFloat("brightness");
            saturation = savedInstanceState.getFloat("saturation");
            contrast = savedInstanceState.getFloat("contrast");
            gamma = savedInstanceState.getFloat("gamma");
            saturationProgress = savedInstanceState.getInt("saturationSeekBarProgress");
            brightnessProgress = savedInstanceState.getInt("brightnessSeekBarProgress");
            contrastProgress = savedInstanceState.getInt("contrastSeekBarProgress");
            gammaProgress = savedInstanceState.getInt("gammaSeekBarProgress");
        } else {
            brightness = getIntent().getFloatExtra("brightness", CropConstants.NEUTRAL_BRIGHTNESS);
            saturation = getIntent().getFloatExtra("saturation", CropConstants.NEUTRAL_SATURATION);
            contrast = getIntent().getFloatExtra("contrast", CropConstants.NEUTRAL_CONTRAST);
            gamma = getIntent().getFloatExtra("gamma", CropConstants.NEUTRAL_GAMMA);
            // With no saved state, the progress fields come from the intent; missing extras keep
            // the field initialisers, the positions of the neutral values.
            saturationProgress = getIntent().getIntExtra("saturationSeekBarProgress", saturationProgress);
            brightnessProgress = getIntent().getIntExtra("brightnessSeekBarProgress", brightnessProgress);
            contrastProgress = getIntent().getIntExtra("contrastSeekBarProgress", contrastProgress);
            gammaProgress = getIntent().getIntExtra("gammaSeekBarProgress", gammaProgress);
        }

        setContentView(R.layout.activity_enhance_image);

        // Must follow setContentView, since setupViews looks up views by id.
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("brightness", brightness);
        outState.putFloat("saturation", saturation);
        outState.putFloat("contrast", contrast);
        outState.putFloat("gamma", gamma);
        outState.putInt("saturationSeekBarProgress", saturationProgress);
        outState.putInt("brightnessSeekBarProgress", brightnessProgress);
        outState.putInt("contrastSeekBarProgress", contrastProgress);
        outState.putInt("gammaSeekBarProgress", gammaProgress);
    }

    private void setupViews() {
        // The caller's image path; the draw callback later replaces it with the cropped right
        // half.
        imagePath = getIntent().getStringExtra("data");

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        ((ImageView) findViewById(R.id.fullScreenImageView)).setImageBitmap(bitmap);

        // This first run works on the whole image, before the view has reported its drawn size.
        EnhanceTask runner = new EnhanceTask(EnhanceImageActivity.this);
        runner.execute();

        FullScreenImageView fullScreenImageView = findViewById(R.id.fullScreenImageView);
        fullScreenImageView.setOnDrawViewDelegate(new FullScreenImageView.OnDrawViewDelegate() {
            @Override
            public void onDrawView(Bitmap bitmap, int padding_horizontal, int padding_vertical, int width, int height) {
                // Nothing can be cropped until the view has a bitmap and a positive drawn size.
                if (bitmap == null || width <= 0 || height <= 0) {
                    return;
                }
                // Source pixels per displayed pixel; for example, a 2000 px wide bitmap drawn 1000
                // px wide gives 2.0.
                float factor = bitmap.getWidth() / (float) width;

                // The processed overlay gets the drawn height and half the drawn width, offset by
                // the padding so it lines up with the right half of the displayed image.
                findViewById(R.id.processedImageContainer).getLayoutParams().height = height;
                findViewById(R.id.image).getLayoutParams().height = height;
                findViewById(R.id.image).getLayoutParams().width = width / 2;
                ((FrameLayout.LayoutParams) findViewById(R.id.image).getLayoutParams()).topMargin = padding_vertical;
                ((FrameLayout.LayoutParams) findViewById(R.id.image).getLayoutParams()).leftMargin = padding_horizontal + (width / 2);


                // Select the right half of the image
                int x = (int) (width * (bitmap.getWidth() / (float) width) / 2.0f);

                // x reduces to half the bitmap width. With width 1000 and factor 2.0, x is 1000,
                // so the crop starts at column 1000 and is 1000 wide, and a drawn height of 750
                // gives 1500 source rows.
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, 0, x, (int) ((float) height * factor));

                try {

                    // The crop goes to _enhanced.png, a different name from the task's
                    // enhanced.png output, so the filter does not write over its own input.
                    FileOutputStream fOut = new FileOutputStream(new File(MediaFileUtils.getFilesFolderPath(EnhanceImageActivity.this), "_enhanced.png"));
                    croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);


                    croppedBitmap.recycle();

                    // imagePath switches only after the PNG is written; if any step throws, the
                    // catch leaves the old path in place.
                    EnhanceImageActivity.this.imagePath = (new File(MediaFileUtils.getFilesFolderPath(EnhanceImageActivity.this), "_enhanced.png").getAbsolutePath());
                    fOut.close();
                } catch (Exception ignore) {
                }
                // Reruns the filter so the overlay shows the cropped half with the current values.
                EnhanceTask runner = new EnhanceTask(EnhanceImageActivity.this);
                runner.execute();
            }
        });


        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change a value; setProgress calls made when a label is selected
                // arrive with fromUser false and are ignored here.
                if (fromUser) {

                    ((TextView) findViewById(R.id.seekBarLabel)).setText(String.format(Locale.US, "%d%%", seekBar.getProgress()));

                    if (selectedControl == R.id.labelContrast) {
                        // Contrast spans 0 to 2 over the 0 to 100 range; position 50 gives 1.0.
                        contrast = ((float) (progress * 2) / 100.0f);
                    } else if (selectedControl == R.id.labelSaturation) {
                        // Saturation is progress / 100 over the 0 to 250 range, so 100 gives 1.0
                        // and 250 gives 2.5.
                        saturation = (float) progress / 100.0f;
                    } else if (selectedControl == R.id.labelBrightness) {
                        // Brightness spans -2.5 to 2.5; position 50 gives 0 and position 70 gives
                        // 1.0.
                        brightness = ((float) (progress * 5) / 100.0f) - 2.5f;
                    } else if (selectedControl == R.id.labelGamma) {
                        // Both branches compute progress / 75, since 2/150 equals 1/75, so 75
                        // gives 1.0 and the top of the 0 to 150 range gives 2.0.
                        if (((SeekBar) findViewById(R.id.seekBar)).getProgress() <= 75) {
                            gamma = ((float) (progress * 2) / 150.0f);
                        } else {
                            gamma = (float) (progress) / 75.0f;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The position is stored only when the finger lifts, and only then is a run
                // started or queued.
                if (selectedControl == R.id.labelSaturation) {
                    saturationProgress = seekBar.getProgress();
                } else if (selectedControl == R.id.labelGamma) {
                    gammaProgress = seekBar.getProgress();
                } else if (selectedControl == R.id.labelBrightness) {
                    brightnessProgress = seekBar.getProgress();
                } else if (selectedControl == R.id.labelContrast) {
                    contrastProgress = seekBar.getProgress();
                }

                // A release during a run only marks pendingUpdate, so a burst of releases causes
                // one rerun that reads the latest values.
                if (!processing) {
                    EnhanceTask runner = new EnhanceTask(EnhanceImageActivity.this);
                    runner.execute();
                } else {
                    pendingUpdate = true;
                }
            }
        });

        findViewById(R.id.labelBrightness).setOnClickListener(this);
        findViewById(R.id.labelSaturation).setOnClickListener(this);
        findViewById(R.id.labelContrast).setOnClickListener(this);
        findViewById(R.id.labelGamma).setOnClickListener(this);

        findViewById(R.id.labelReset).setOnClickListener(EnhanceImageActivity.this);

        findViewById(R.id.buttonDone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Done returns both the filter values and the slider positions under the same keys
        // onCreate reads from its intent.
        if (v.getId() == R.id.buttonDone) {
            Intent intent = new Intent();
            intent.putExtra("brightness", brightness);
            intent.putExtra("contrast", contrast);
            intent.putExtra("saturation", saturation);
            intent.putExtra("gamma", gamma);
            intent.putExtra("brightnessSeekBarProgress", brightnessProgress);
            intent.putExtra("saturationSeekBarProgress", saturationProgress);
            intent.putExtra("contrastSeekBarProgress", contrastProgress);
            intent.putExtra("gammaSeekBarProgress", gammaProgress);
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == R.id.labelReset) {
            // With selectedControl at -1, the next label click stores no old slider position over
            // the neutral ones set below.
            selectedControl = -1;

            findViewById(R.id.seekBarContainer).setVisibility(View.INVISIBLE);

            brightness = CropConstants.NEUTRAL_BRIGHTNESS;
            saturation = CropConstants.NEUTRAL_SATURATION;
            contrast = CropConstants.NEUTRAL_CONTRAST;
            gamma = CropConstants.NEUTRAL_GAMMA;
            // The positions go back with the values to their neutral ones.
            saturationProgress = 100;
            brightnessProgress = 50;
            contrastProgress = 50;
            gammaProgress = 75;

            if (!processing) {
                EnhanceTask runner = new EnhanceTask(EnhanceImageActivity.this);
                runner.execute();
            } else {
                pendingUpdate = true;
            }

        } else {
            (EnhanceImageActivity.this).findViewById(R.id.seekBarContainer).setVisibility(View.VISIBLE);

            // Only a previously selected label is turned back to black; -1 has no view.
            if (selectedControl != -1) {
                ((TextView) findViewById(selectedControl)).setTextColor(Color.parseColor("#000000"));
            }

            ((TextView) v).setTextColor(Color.parseColor("#dd0000"));

            // The slider's position is saved for the control being left before selectedControl
            // changes, because the same seek bar is about to be reused for the new one.
            if (selectedControl == R.id.labelSaturation) {
                saturationProgress = ((SeekBar) findViewById(R.id.seekBar)).getProgress();
            } else if (selectedControl == R.id.labelGamma) {
                gammaProgress = ((SeekBar) findViewById(R.id.seekBar)).getProgress();
            } else if (selectedControl == R.id.labelBrightness) {
                brightnessProgress = ((SeekBar) findViewById(R.id.seekBar)).getProgress();
            } else if (selectedControl == R.id.labelContrast) {
                contrastProgress = ((SeekBar) findViewById(R.id.seekBar)).getProgress();
            }

            selectedControl = v.getId();

            // setMax comes before setProgress because the seek bar clamps progress to its current
            // max; a saturation position of 200 would be cut to 100 if the contrast range were
            // still set.
            if (v.getId() == R.id.labelContrast) {
                ((SeekBar) findViewById(R.id.seekBar)).setMax(100);

                ((SeekBar) findViewById(R.id.seekBar)).setProgress(contrastProgress);
                ((TextView) findViewById(R.id.seekBarLabel)).setText(String.format(Locale.US, "%d%%", contrastProgress));
            } else if (v.getId() == R.id.labelSaturation) {
                ((SeekBar) findViewById(R.id.seekBar)).setMax(250);

                ((SeekBar) findViewById(R.id.seekBar)).setProgress(saturationProgress);
                ((TextView) findViewById(R.id.seekBarLabel)).setText(String.format(Locale.US, "%d%%", saturationProgress));
            } else if (v.getId() == R.id.labelBrightness) {
                ((SeekBar) findViewById(R.id.seekBar)).setMax(100);

                ((SeekBar) findViewById(R.id.seekBar)).setProgress(brightnessProgress);
                ((TextView) findViewById(R.id.seekBarLabel)).setText(String.format(Locale.US, "%d%%", brightnessProgress));

            } else if (v.getId() == R.id.labelGamma) {
                ((SeekBar) findViewById(R.id.seekBar)).setMax(150);

                ((SeekBar) findViewById(R.id.seekBar)).setProgress(gammaProgress);
                ((TextView) findViewById(R.id.seekBarLabel)).setText(String.format(Locale.US, "%d%%", gammaProgress));
            }
        }
    }

    /**
     * Holds the activity only weakly, so once the activity is gone the task skips both the filter
     * run and the view update.
     */
    private static class EnhanceTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<EnhanceImageActivity> activityRef;

        EnhanceTask(EnhanceImageActivity parent) {
            activityRef = new WeakReference<>(parent);
            // Set on the calling thread before execute, so the flag is already true when the next
            // slider release or reset checks it.
            parent.processing = true;
        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap = null;
            try {
                if (activityRef.get() != null) {
                    // One FfmpegCommands instance is created lazily and kept on the activity for
                    // later tasks.
                    if (activityRef.get().enhancer == null) {
                        activityRef.get().enhancer = new FfmpegCommands();
                    }

                    // Reads imagePath and the four values when the task runs, not when it was
                    // created, so a queued rerun picks up the latest settings.
                    activityRef.get().enhancer.executeHueContrast(activityRef.get().imagePath, (new File(MediaFileUtils.getFilesFolderPath(activityRef.get()), "enhanced.png").getAbsolutePath()), activityRef.get().contrast, activityRef.get().brightness, activityRef.get().saturation, activityRef.get().gamma, "", "", "", "", "", -1, null);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // Decodes the result as ARGB_8888; any exception above leaves the bitmap null.
                    bitmap = BitmapFactory.decodeFile((new File(MediaFileUtils.getFilesFolderPath(activityRef.get()), "enhanced.png").getAbsolutePath()), options);
                }
            } catch (Exception ignore) {
            }
            // Returns null when the activity is gone or any step failed.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread; a null bitmap from a failed run clears the overlay image.
            if (activityRef.get() != null) {
                ((ImageView) activityRef.get().findViewById(R.id.image)).setImageBitmap(bitmap);
                // processing drops before the pending check, so the rerun started below sets it
                // again through its constructor.
                activityRef.get().processing = false;

                if (activityRef.get().pendingUpdate) {
                    activityRef.get().pendingUpdate = false;
                    EnhanceTask runner = new EnhanceTask(activityRef.get());
                    runner.execute();
                }
            }
        }
    }

}
