/*
 * Lets the user adjust brightness, contrast, saturation and gamma of an image and compare the
 * result beside the original in a split preview. The image from the "data" extra is shown in full.
 * Once the view draws it, its right half is cropped to a file, and an AsyncTask runs
 * FfmpegCommands on that file and shows the output over the right half. One seek bar serves
 * whichever control is selected: its positions are kept per control and mapped to values, and each
 * release reruns the task. A pending flag folds requests made during a run into one rerun, and
 * Next returns values and positions under the keys onCreate reads.
 */
package midetix.com.videocrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class EnhanceImageActivitySplitScreen extends BaseCropActivity implements View.OnClickListener {

    /**
     * Positions are kept per control because one seek bar is shared; under the mappings in
     * onProgressChanged these defaults give saturation 1.0, brightness 0, contrast 1.0 and gamma
     * 1.0.
     */
    private int saturationProgress = 100;
    private int brightnessProgress = 50;
    private int contrastProgress = 50;
    private int gammaProgress = 75;
    /**
     * These values go to the enhancer and back to the caller; they change only while the user
     * drags, on reset, or when onCreate restores them.
     */
    private float brightness = CropConstants.NEUTRAL_BRIGHTNESS;
    private float saturation = CropConstants.NEUTRAL_SATURATION;
    private float contrast = CropConstants.NEUTRAL_CONTRAST;
    private float gamma = CropConstants.NEUTRAL_GAMMA;
    /**
     * Created on the first background run and reused by later runs.
     */
    private FfmpegCommands enhancer;
    /**
     * True from the moment an ImageEnhanceTask is constructed until its onPostExecute runs on a
     * live activity.
     */
    private boolean processing = false;
    /**
     * Input for the enhancer: first the "data" extra, then the path of the cropped right half once
     * the preview has been drawn.
     */
    private String imagePath;

    private void setupViews() {
        //Create bitmaps
        imagePath = getIntent().getStringExtra("data");
        // decodeFile returns null when the file cannot be decoded, which leaves the preview empty.
        Bitmap sourceimage = BitmapFactory.decodeFile(imagePath);
        ((ImageView)findViewById(R.id.imagePreview)).setImageBitmap(sourceimage);

        // This first run enhances the whole source image; the draw callback below starts another
        // run on the cropped half.
        new ImageEnhanceTask(this).execute();

        ((FullScreenImageView)findViewById(R.id.imagePreview)).setOnDrawViewDelegate(new FullScreenImageView.OnDrawViewDelegate() {
            @Override
            public void onDrawView(Bitmap bitmap, int widthOffset, int heightOffset, int imageWidth, int imageHeight) {
                // Nothing happens until the view reports a bitmap and a non-zero displayed size.
                if(bitmap != null && imageWidth > 0 && imageHeight > 0) {
                    float ratioWidth = (float)bitmap.getWidth();
                    float ratioHeight = (float)bitmap.getHeight();

                    // The panel matches the displayed height so the processed half lines up with
                    // the original.
                    findViewById(R.id.topPanel).getLayoutParams().height = imageHeight;

                    // The processed preview covers the right half of the displayed image
                    (findViewById(R.id.imagePreviewControlPanel)).getLayoutParams().height = imageHeight;
                    (findViewById(R.id.imagePreviewControlPanel)).getLayoutParams().width = imageWidth/2;
                    ((FrameLayout.LayoutParams) (findViewById(R.id.imagePreviewControlPanel)).getLayoutParams()).topMargin = heightOffset;

                    ((FrameLayout.LayoutParams) (findViewById(R.id.imagePreviewControlPanel)).getLayoutParams()).leftMargin =
                            widthOffset + (findViewById(R.id.imagePreviewControlPanel)).getLayoutParams().width;

                    // The scale factors cancel, so the crop starts at half the bitmap width, is
                    // half as wide and is full height. A 1000x600 bitmap shown 500 wide gives x
                    // 500, width 500, height 600; with width 1001 both values truncate to 500, so
                    // the last column is left out.
                    Bitmap preview = Bitmap.createBitmap(bitmap,
                            (int)(imageWidth * (ratioWidth/imageWidth) / 2.0f), 0,
                            (int)(imageWidth * (ratioWidth/imageWidth) / 2.0f), (int)(imageHeight * (ratioHeight/imageHeight)));
                    try {
                        // The crop is written to "_enhanced.png" while the task writes
                        // "enhanced.png", so the enhancer never reads and writes the same file.
                        FileOutputStream fos = new FileOutputStream(new File(MediaFileUtils.getFilesFolderPath(EnhanceImageActivitySplitScreen.this), "_enhanced.png"));
                        preview.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        preview.recycle();
                        // imagePath changes only after compress has returned; if opening or
                        // writing throws, the exception is swallowed and the earlier path stays in
                        // use.
                        imagePath = new File(MediaFileUtils.getFilesFolderPath(EnhanceImageActivitySplitScreen.this), "_enhanced.png").getAbsolutePath();
                        fos.close();
                    } catch (Exception e) {

                    }
                    // This run starts whether or not processing is set.
                    new ImageEnhanceTask(EnhanceImageActivitySplitScreen.this).execute();
                }
            }
        });

        ((SeekBar)findViewById(R.id.seekBar1)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls made in onClick arrive with fromUser false, so switching
                // controls changes no value.
                if(fromUser) {
                   ((TextView)findViewById(R.id.progressView)).setText(String.format(Locale.US, "%d%%", seekBar.getProgress()));

                    if(selectedControlId == R.id.contrast) {
                        // Positions 0 to 100 map to a contrast of 0.0 to 2.0; 50 gives 1.0.
                        contrast = (float)(progress * 2.0f / 100.0);
                    } else if(selectedControlId == R.id.saturation) {
                        // With a maximum of 250, saturation spans 0.0 to 2.5; 100 gives 1.0.
                        saturation = (float)((float)progress/100.0);
                    } else if(selectedControlId == R.id.brightness) {
                        // Positions 0 to 100 map to a brightness of -2.5 to 2.5; 50 gives 0.0 and
                        // 70 gives 1.0.
                        brightness = (float) (progress * 5.0f / 100.0f - 2.5);
                    } else if(selectedControlId == R.id.gamma) {
                        // Both branches compute the position divided by 75, since 2/150 equals
                        // 1/75: 75 gives 1.0 and the maximum of 150 gives 2.0.
                        if(((SeekBar)findViewById(R.id.seekBar1)).getProgress() <= 75) {
                            gamma = (float) (progress * 2.0f / 150.0);
                        } else {
                            gamma = (float) ((float) progress / 75.0);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The values were already updated during the drag; on release, the position is stored
            // for the selected control and one run is started or queued.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(selectedControlId == R.id.saturation) {
                    saturationProgress = seekBar.getProgress();
                } else if(selectedControlId == R.id.gamma) {
                    gammaProgress = seekBar.getProgress();
                } else if(selectedControlId == R.id.brightness) {
                    brightnessProgress = seekBar.getProgress();
                } else if(selectedControlId == R.id.contrast) {
                    contrastProgress = seekBar.getProgress();
                }

                // During an active run only the flag is set, and onPostExecute starts a single
                // rerun, so several releases in one run lead to one more run.
                if(!processing) {
                    new ImageEnhanceTask(EnhanceImageActivitySplitScreen.this).execute();
                } else {
                    rerunPending = true;
                }

            }
        });

        (findViewById(R.id.brightness)).setOnClickListener(this);
        (findViewById(R.id.saturation)).setOnClickListener(this);
        (findViewById(R.id.contrast)).setOnClickListener(this);
        (findViewById(R.id.gamma)).setOnClickListener(this);
        (findViewById(R.id.none)).setOnClickListener(this);
        (findViewById(R.id.nextButton)).setOnClickListener(this);
    }

    private boolean rerunPending;
    private int selectedControlId = -1;

    @Override
    public void onClick(View view) {
        // The keys match those onCreate reads from the intent, so the caller can pass this result
        // back to reopen the screen with the same settings.
        if(view.getId() == R.id.nextButton) {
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
        } else if(view.getId() == R.id.none) {
            // -1 means no control is selected, so there is no highlighted label to reset.
            if(selectedControlId != -1)
                ((TextView)findViewById(selectedControlId)).setTextColor(Color.parseColor("#000000"));
            selectedControlId = -1;
            // Hiding the controls while selectedControlId is -1 makes the seek bar unreachable, so
            // onProgressChanged cannot fall through to no control.
            findViewById(R.id.controls).setVisibility(View.INVISIBLE);
            brightness = CropConstants.NEUTRAL_BRIGHTNESS;
            saturation = CropConstants.NEUTRAL_SATURATION;
            contrast = CropConstants.NEUTRAL_CONTRAST;
            gamma = CropConstants.NEUTRAL_GAMMA;
            // The positions go back with the values to their neutral ones.
            saturationProgress = 100;
            brightnessProgress = 50;
            contrastProgress = 50;
            gammaProgress = 75;
            // The reset uses the same start-or-queue rule as a seek bar release.
            if(!processing) {
                new ImageEnhanceTask(this).execute();
            } else {
                rerunPending = true;
            }
        } else {
            // Reached by the four control labels, since they are the only other views using this
            // listener; each is cast to TextView.
            findViewById(R.id.controls).setVisibility(View.VISIBLE);
            if(selectedControlId != -1)
                ((TextView)findViewById(selectedControlId)).setTextColor(Color.parseColor("#000000"));
            ((TextView)view).setTextColor(Color.parseColor("#dd0000"));

            // The shared seek bar's position is saved for the control being left before
            // selectedControlId changes, so that control gets it back when chosen again.
            if(selectedControlId == R.id.saturation) {
                saturationProgress = ((SeekBar)findViewById(R.id.seekBar1)).getProgress();
            } else if(selectedControlId == R.id.gamma) {
                gammaProgress = ((SeekBar)findViewById(R.id.seekBar1)).getProgress();
            } else if(selectedControlId == R.id.brightness) {
                brightnessProgress = ((SeekBar)findViewById(R.id.seekBar1)).getProgress();
            } else if(selectedControlId == R.id.contrast) {
                contrastProgress = ((SeekBar)findViewById(R.id.seekBar1)).getProgress();
            }

            selectedControlId = view.getId();

            // setMax runs before setProgress because setProgress clamps to the current maximum;
            // switching from contrast (max 100) to saturation at 200 would otherwise leave 100.
            if(view.getId() == R.id.contrast) {
                ((SeekBar) findViewById(R.id.seekBar1)).setMax(100);
                (((SeekBar)findViewById(R.id.seekBar1))).setProgress(contrastProgress);
                ((TextView)findViewById(R.id.progressView)).setText(String.format(Locale.US, "%d%%",contrastProgress));

            } else if(view.getId() == R.id.saturation) {
                ((SeekBar) findViewById(R.id.seekBar1)).setMax(250);
                (((SeekBar)findViewById(R.id.seekBar1))).setProgress(saturationProgress);
                ((TextView)findViewById(R.id.progressView)).setText(String.format(Locale.US, "%d%%",saturationProgress));

            } else if(view.getId() == R.id.brightness) {
                ((SeekBar) findViewById(R.id.seekBar1)).setMax(100);
                (((SeekBar)findViewById(R.id.seekBar1))).setProgress(brightnessProgress);
                ((TextView)findViewById(R.id.progressView)).setText(String.format(Locale.US, "%d%%",brightnessProgress));

            } else if(view.getId() == R.id.gamma) {
                ((SeekBar) findViewById(R.id.seekBar1)).setMax(150);
                (((SeekBar)findViewById(R.id.seekBar1))).setProgress(gammaProgress);
                ((TextView)findViewById(R.id.progressView)).setText(String.format(Locale.US, "%d%%",gammaProgress));

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle takes precedence over the intent extras, so a recreated activity keeps
        // edits made before recreation.
        if(savedInstanceState != null) {
            brightness = savedInstanceState.getFloat("brightness");
            saturation = savedInstanceState.getFloat("saturation");
            contrast = savedInstanceState.getFloat("contrast");
            gamma = savedInstanceState.getFloat("gamma");
            saturationProgress= savedInstanceState.getInt("saturationSeekBarProgress");
            brightnessProgress= savedInstanceState.getInt("brightnessSeekBarProgress");
            contrastProgress= savedInstanceState.getInt("contrastSeekBarProgress");
            gammaProgress= savedInstanceState.getInt("gammaSeekBarProgress");
        } else {
            brightness = getIntent().getFloatExtra("brightness",CropConstants.NEUTRAL_BRIGHTNESS);
            saturation = getIntent().getFloatExtra("saturation", CropConstants.NEUTRAL_SATURATION);
            contrast = getIntent().getFloatExtra("contrast", CropConstants.NEUTRAL_CONTRAST);
            gamma = getIntent().getFloatExtra("gamma", CropConstants.NEUTRAL_GAMMA);
            // Without extras the positions stay at the fields' neutral ones.
            saturationProgress = getIntent().getIntExtra("saturationSeekBarProgress", saturationProgress);
            brightnessProgress = getIntent().getIntExtra("brightnessSeekBarProgress", brightnessProgress);
            contrastProgress = getIntent().getIntExtra("contrastSeekBarProgress", contrastProgress);
            gammaProgress = getIntent().getIntExtra("gammaSeekBarProgress", gammaProgress);
        }

        // The layout is set after the fields are restored and before setupViews, which looks up
        // its views.
        setContentView(R.layout.activity_enhancement_options_split_screen);

        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        // These keys are the ones onCreate reads from a saved bundle.
        savedInstanceState.putFloat("brightness", brightness);
        savedInstanceState.putFloat("saturation",saturation);
        savedInstanceState.putFloat("contrast", contrast);
        savedInstanceState.putFloat("gamma", gamma);
        savedInstanceState.putInt("saturationSeekBarProgress",saturationProgress);
        savedInstanceState.putInt("brightnessSeekBarProgress",brightnessProgress);
        savedInstanceState.putInt("contrastSeekBarProgress",contrastProgress);
        savedInstanceState.putInt("gammaSeekBarProgress",gammaProgress);
    }

    private static class ImageEnhanceTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The activity is held weakly; once it has been collected, doInBackground returns null and
         * onPostExecute does nothing.
         */
        private WeakReference<EnhanceImageActivitySplitScreen> screenRef;

        ImageEnhanceTask(EnhanceImageActivitySplitScreen screen) {
            this.screenRef = new WeakReference<>(screen);
            // Set at construction, so the flag is already true before execute queues the task.
            screen.processing = true;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                if (screenRef.get() != null) {
                    if (screenRef.get().enhancer == null) {
                        screenRef.get().enhancer = new FfmpegCommands();
                    }
                    // The activity's current fields are read when the background run starts, so
                    // later changes wait for the next run, which rerunPending provides.
                    screenRef.get().enhancer.executeHueContrast(screenRef.get().imagePath,
                            new File(MediaFileUtils.getFilesFolderPath(screenRef.get()), "enhanced.png").getAbsolutePath(),
                            screenRef.get().contrast, screenRef.get().brightness,
                            screenRef.get().saturation, screenRef.get().gamma, "", "", "",
                            "", "", -1, null);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The output file is decoded from the same folder and name the enhancer was
                    // given.
                    return BitmapFactory.decodeFile(new File(MediaFileUtils.getFilesFolderPath(screenRef.get()), "enhanced.png").getAbsolutePath(), options);
                } else {
                    return null;
                }
            } catch(Exception e) {
                // Any failure yields null, which onPostExecute puts on the panel and so clears the
                // previous result.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (screenRef.get() != null) {
                ((ImageView) screenRef.get().findViewById(R.id.imagePreviewControlPanel)).setImageBitmap(result);
                // processing is cleared before the rerun check; the new task's constructor sets it
                // again.
                screenRef.get().processing = false;
                if (screenRef.get().rerunPending) {
                    screenRef.get().rerunPending = false;
                    new ImageEnhanceTask(screenRef.get()).execute();
                }
            }
        }
    }
}
