/*
 * Shows the chosen video inside a frame of the ratio given by the AspectX and AspectY extras, and
 * lets the user fill the free space beside or around it with a blur background, a decorative
 * vector effect, or two cropped images. When the user confirms, it returns the sizes and effect
 * settings as extras on the launching intent. The TextureView's surface callback builds a
 * MediaPlayer, and once that player is prepared, layoutPreview computes the frame and video sizes
 * that the crop, preview and result code all read. The three tabs set mode 1, 2 or 3. The created
 * mode runs an image picker and a crop screen, and keeps each crop in the
 * "videoeffectgalleryprefrences" SharedPreferences under keys ending in a or b, where
 * restoreSavedCrops and the play button read them back. Playback calls go through wrappers that
 * hold a seek or start request until isPrepared is true.
 */
package midetix.com.videocrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.exifinterface.media.ExifInterface;

import app.media.BitmapUtils;
import app.media.MediaFileUtils;
import app.resources.ResIdMapper;
import app.resources.VideoInfo;

import midetix.com.videocrop.ui.VideoBlurBgImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the TextureView's surface listener, so the player's lifetime follows the
 * texture: preparePlayer runs from onSurfaceTextureAvailable, and the player is released in
 * onSurfaceTextureDestroyed or onDestroy.
 */
public class NoCropWithEffectActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    /**
     * Null until the surface texture becomes available, and set back to null when the texture is
     * destroyed; every playback wrapper checks it together with isPrepared.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the view's SurfaceTexture for the player; it is created at the end of preparePlayer
     * and released in onSurfaceTextureDestroyed.
     */
    private Surface playerSurface;
    /** The player's error listener, also told when the video can't be opened or prepared. */
    private MediaPlayer.OnErrorListener playerErrorListener;
    /**
     * Video size as it appears on screen: layoutPreview fills these from the VideoInfo resolution
     * and swaps them when the rotation metadata is 90 or 270, so a 1280x720 clip rotated 90 ends
     * up as width 720 and height 1280.
     */
    private int videoHeight;
    private int videoWidth;
    private int videoRotation;
    /**
     * Target frame ratio from the intent extras AspectX and AspectY, both 0 when absent;
     * layoutPreview compares them and divides by them.
     */
    private int aspectX;
    private int aspectY;
    private TextView opacityLabel;
    private SeekBar opacitySeekBar;
    /**
     * Overlay opacity in tenths, 0 to 10, mirrored by opacitySeekBar; the result intent sends it
     * as opacityLevel / 10f, so 3 becomes 0.3. It starts at 10, is forced to 3 by
     * renderEffectPreview, and goes back to 10 when exactly one created slot is filled.
     */
    private int opacityLevel = 10;

    private TextView settingsButton;

    private TextView decoratedTab;
    private TextView createdTab;

    private ConstraintLayout slotBLayoutPortrait;
    private ConstraintLayout slotALayoutLandscape;
    private ConstraintLayout slotBLayoutLandscape;
    private ConstraintLayout slotALayoutPortrait;
    private ImageButton playButton;
    private ImageButton cancelButton;
    private ProgressDialog loadingDialog;

    private TextView noneTab;
    /**
     * Decorative effect returned by the chooser screen under request code 10000; it is only sent
     * back when mode is 2 and this is non-null.
     */
    private ResIdMapper selectedEffect = null;
    /**
     * Current tab: 1 for none, 2 for decorated, 3 for created, and 0 before any tab is tapped. The
     * play button adds effect extras only for 2 and 3.
     */
    private int mode;
    /**
     * Output frame size: the fixed side is the video's own size capped at 720 pixels, and the
     * other side follows AspectX:AspectY. The foreground fields hold the video's size fitted
     * inside that frame. All four are 0 until layoutPreview has run, which the pick and crop
     * results check.
     */
    private int backgroundHeight;
    private int backgroundWidth;
    /**
     * True when the video fills the frame's width and leaves space above and below; false when it
     * fills the height and leaves space at the sides. It chooses the slot layouts, the crop size
     * and how effects are drawn.
     */
    private boolean isPortrait = false;
    private int foregroundHeight;
    private int foregroundWidth;

    /**
     * Playback state captured in onPause and used by onResume. savedPosition is reset to 0 once
     * onResume has used it, and finishLoading runs its start-then-pause sequence only while it is
     * 0.
     */
    private boolean wasPlayingBeforePause;
    private int savedPosition;
    /**
     * Id of the slot view the user tapped to pick an image, kept across recreation through
     * onSaveInstanceState. The crop result uses it to choose key suffix a or b and then resets it
     * to 0; a non-zero value after recreation makes layoutPreview repaint the saved crops.
     */
    private int selectedButtonId;
    /**
     * Blur step, 0 to 5, from blurSeekBar; the blur view gets five times this value, so the
     * default 5 applies 25.
     */
    private int blurLevel = 5;
    private SeekBar blurSeekBar;

    /**
     * Bit rate typed in the settings dialog; it stays 0 unless the dialog's OK button parses a
     * number, and it is passed back as the bitRate extra.
     */
    private float bitRate;
    /**
     * Request codes for the image picker and the crop screen, told apart in onActivityResult; the
     * decorated chooser uses the literal 10000 instead.
     */
    private int pickRequestCode = 9987;
    private int cropRequestCode = 9988;
    /**
     * The video preview and the surface source for the player. It is only looked up when the
     * intent has extras.
     */
    private TextureView videoTextureView;

    /**
     * Updates the seek bar and time label from the player position, then reposts itself every 100
     * ms while the video plays. Once playback pauses or ends it stops reposting, so each start
     * must post it again, as onPlayPauseVideo does.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (findViewById(R.id.videoSeekBar) != null) {
                ((SeekBar) findViewById(R.id.videoSeekBar)).setProgress(getPlaybackPosition());
                ((TextView) findViewById(R.id.videoSeekBarEndLabel)).setText(formatTime(getPlaybackPosition()));
            }
            if (isVideoPlaying()) {
                findViewById(R.id.videoSeekBar).postDelayed(progressUpdater, 100);
            }
        }
    };


    /**
     * Sizes the frame and the video preview after the preview container has been laid out, because
     * its width and height are 0 before that. The listener removes itself first, so later layout
     * passes don't run the sizing again. It is called from onPrepared, so the player exists by
     * then, and the sizes it stores feed startCropActivity, the result intent and
     * restoreSavedCrops.
     */
    @SuppressLint("WrongViewCast")
    private void layoutPreview() {
        if (NoCropWithEffectActivity.this.isFinishing()) return;
        final View finalContentLayout = findViewById(R.id.activity_nocrop_edit_effects_MediaPreview);
        finalContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        finalContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Preview Area Height and Width
                        int previewContainerHeight = finalContentLayout.getHeight();
                        int previewContainerWidth = finalContentLayout.getWidth();
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(NoCropWithEffectActivity.this, Uri.fromFile(new File(((VideoInfo) getIntent().getSerializableExtra(
                                "VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name)));
                        // The rotation string is parsed as an integer; the retriever is released
                        // right after, and a failed release is ignored.
                        videoRotation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                        try {
                            metaRetriever.release();
                        } catch (Exception ignore) {
                        }
                        Point videoSize = ((VideoInfo) getIntent().getSerializableExtra(
                                "VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).getResolutionPoint();
                        videoWidth = videoSize.x;
                        videoHeight = videoSize.y;
                        // Swaps width and height without a temporary: for 1280x720, height becomes
                        // 2000, then width 2000 - 1280 = 720, then height 2000 - 720 = 1280.
                        if (videoRotation == 90 || videoRotation == 270) {
                            videoHeight = videoHeight + videoWidth;
                            videoWidth = videoHeight - videoWidth;
                            videoHeight = videoHeight - videoWidth;
                        }
                        // The frame ratio as floats: preferredVideoAspect holds aspectX and
                        // screenAspect holds aspectY, so for 16:9 they are 16 and 9.
                        float preferredVideoAspect = aspectX, screenAspect = aspectY;
                        // Reduces the video size by its greatest common divisor. videoAspectHeight
                        // holds the reduced width term and videoAspectWidth the reduced height
                        // term: a 720x1280 video gives gcd 80, so 9 and 16. The formulas below
                        // rely on this pairing.
                        int videoAspectHeight = videoWidth / MediaFileUtils.gcd(videoWidth, videoHeight);
                        int videoAspectWidth = videoHeight / MediaFileUtils.gcd(videoWidth, videoHeight);
                        int finalWidth;
                        int finalHeight;
                        // A frame wider than tall fills the container width first. Its height is
                        // width * aspectY / aspectX, and the loop narrows the width one pixel at a
                        // time until the height fits. Example: a 1080x800 container with 16:9
                        // gives 1080 by 607 straight away.
                        if (preferredVideoAspect > screenAspect) {
                            float videoAspectSame = (float) (screenAspect * 1.0 / preferredVideoAspect);
                            finalWidth = previewContainerWidth;
                            finalHeight = (int) (finalWidth * videoAspectSame);
                            while (finalHeight > previewContainerHeight) {
                                finalWidth--;
                                finalHeight = (int) (finalWidth * videoAspectSame);
                            }
                            // The frame's height is the video height capped at 720, and its width
                            // follows the ratio: a 1280-high video gives 720 by 720 * 16 / 9 =
                            // 1280.
                            backgroundHeight = videoHeight;
                            if (backgroundHeight > 720) backgroundHeight = 720;
                            backgroundWidth = (int) ((backgroundHeight * preferredVideoAspect) / screenAspect);
                            // The video first takes the full frame height, with its width scaled
                            // by the video's own ratio: 720 * 9 / 16 = 405 for the 720x1280 video.
                            // If that is wider than the frame, it is refitted to the frame width
                            // instead.
                            foregroundHeight = backgroundHeight;
                            foregroundWidth = (backgroundHeight * videoAspectHeight) / videoAspectWidth;
                            if (foregroundWidth > backgroundWidth) {
                                foregroundWidth = backgroundWidth;
                                foregroundHeight = (foregroundWidth * videoAspectWidth) / videoAspectHeight;
                            }
                        } else {
                            // For a frame taller than wide, or square, the same steps run with the
                            // roles swapped: fill the container height, shrink until the width
                            // fits, cap the frame width at 720, fit the video to that width, and
                            // clip it to the frame height.
                            float videoAspectSame = (float) (preferredVideoAspect * 1.0 / screenAspect);
                            finalHeight = previewContainerHeight;
                            finalWidth = (int) (finalHeight * videoAspectSame);
                            while (finalWidth > previewContainerWidth) {
                                finalHeight--;
                                finalWidth = (int) (finalHeight * videoAspectSame);
                            }
                            backgroundWidth = videoWidth;
                            if (backgroundWidth > 720) backgroundWidth = 720;
                            backgroundHeight = (int) ((backgroundWidth * screenAspect) / preferredVideoAspect);
                            foregroundWidth = backgroundWidth;
                            foregroundHeight = (backgroundWidth * videoAspectWidth) / videoAspectHeight;
                            if (foregroundHeight > backgroundHeight) {
                                foregroundHeight = backgroundHeight;
                                foregroundWidth = (foregroundHeight * videoAspectHeight) / videoAspectWidth;
                            }
                        }
                        // A side is worth decorating only when the free space is at least 20
                        // percent of the frame along that axis. With the 1280x720 frame and a
                        // 405-wide video, 1280 - 405 = 875 is over 256, so the value becomes 1.
                        // Equal heights mean the video spans the full height, so the layout is not
                        // portrait. The variable is later reused as scratch space.
                        int shouldShowSide = 0;
                        if (backgroundHeight == foregroundHeight) {
                            isPortrait = false;
                            if ((backgroundWidth - foregroundWidth) >= (backgroundWidth * 20 / 100))
                                shouldShowSide = 1;
                        } else {
                            isPortrait = true;
                            if ((backgroundHeight - foregroundHeight) >= (backgroundHeight * 20 / 100))
                                shouldShowSide = 1;
                        }

                        // An image picked before the sizes existed was parked in pendingImage. Now
                        // that the slot size can be computed, it goes straight to the crop screen,
                        // and the rest of the layout is skipped for this pass.
                        if (pendingImage != null) {
                            startCropActivity(pendingImage);
                        } else {
                            // Without enough free space, the decorated and created tabs are
                            // hidden, leaving only the none tab.
                            if (shouldShowSide == 0) {
                                findViewById(R.id.btnDecorated).setVisibility(View.GONE);
                                findViewById(R.id.btnCreated).setVisibility(View.GONE);
                            }
                            // Places the frame layout at the computed size, centred with equal
                            // margins: for 1080 by 607 in a 1080x800 container, that is 0 at the
                            // sides and 96 above and below.
                            int pad = (previewContainerWidth - finalWidth) / 2;
                            int hpad = (previewContainerHeight - finalHeight) / 2;
                            FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(finalWidth, finalHeight);
                            contentViewParams.gravity = Gravity.CENTER;
                            contentViewParams.setMargins(pad, hpad, pad, hpad);
                            findViewById(R.id.previewBackgroundLayout).setLayoutParams(contentViewParams);
                            float videoAspectSame;
                            // Second fit: the video texture at the video's own ratio inside the
                            // container, then shrunk again until it also fits inside the frame. In
                            // the example, 16/9 turns width 1080 into a height of 1920. The first
                            // loop brings the width down to about 450 for height 800, and the
                            // second to about 341 for a height of at most 607.
                            if (finalWidth > finalHeight) {
                                videoAspectSame = (float) (videoAspectWidth * 1.0 / videoAspectHeight);
                                finalHeight = (int) (finalWidth * videoAspectSame);
                                while (finalHeight > previewContainerHeight) {
                                    finalWidth--;
                                    finalHeight = (int) (finalWidth * videoAspectSame);
                                }
                                shouldShowSide = finalHeight;
                                // Reuses shouldShowSide as the trial height, so it can be compared
                                // against the frame height without touching finalHeight until the
                                // fit is found.
                                while (shouldShowSide > contentViewParams.height) {
                                    finalWidth--;
                                    shouldShowSide = (int) (finalWidth * videoAspectSame);
                                }
                                finalHeight = shouldShowSide;
                            } else {
                                // Mirror case for a frame taller than wide: the width is derived
                                // from the height, and both loops shorten the height until the
                                // width fits the container and then the frame.
                                videoAspectSame = (float) (videoAspectHeight * 1.0 / videoAspectWidth);
                                finalWidth = (int) (finalHeight * videoAspectSame);
                                while (finalWidth > previewContainerWidth) {
                                    finalHeight--;
                                    finalWidth = (int) (finalHeight * videoAspectSame);
                                }
                                shouldShowSide = finalWidth;
                                while (shouldShowSide > contentViewParams.width) {
                                    finalHeight--;
                                    shouldShowSide = (int) (finalHeight * videoAspectSame);
                                }
                                finalWidth = shouldShowSide;
                            }
                            // pad now holds the vertical margin and shouldShowSide the horizontal
                            // one: (800 - 606) / 2 = 97 and (1080 - 341) / 2 = 369 in the example.
                            pad = (previewContainerHeight - finalHeight) / 2;
                            shouldShowSide = (previewContainerWidth - finalWidth) / 2;
                            contentViewParams = new FrameLayout.LayoutParams(finalWidth, finalHeight);
                            contentViewParams.gravity = Gravity.CENTER;
                            contentViewParams.setMargins(shouldShowSide, pad, shouldShowSide, pad);
                            videoTextureView.setLayoutParams(contentViewParams);
                            videoTextureView.invalidate();
                            ((SeekBar) findViewById(R.id.videoSeekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                    // Only user drags seek. A playing video is paused and the
                                    // button toggled back to play before the jump, and the label
                                    // shows the dragged position. Progress set by progressUpdater
                                    // passes b as false and is ignored here.
                                    if (b) {
                                        if (isVideoPlaying()) {
                                            pausePlayback();
                                            onPlayPauseVideo(findViewById(R.id.videoSeekBarPlayPauseButton));
                                        }
                                        seekPlayback(i);
                                        ((TextView) findViewById(R.id.videoSeekBarEndLabel)).setText(formatTime(i));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });
                            // After recreation, the saved crops are painted again once the sizes
                            // exist, because restoreSavedCrops reads the view sizes set above.
                            if (selectedButtonId != 0) {
                                restoreSavedCrops();
                            }
                        }

                    }
                });

    }

    /**
     * Opens the crop screen for a picked image, passing its pixel size, its EXIF rotation and the
     * target size of one slot. It needs the frame and video sizes from layoutPreview, which is why
     * callers check them or park the image in pendingImage.
     */
    private void startCropActivity(VideoInfo videoInfo) {
        final BitmapFactory.Options imageDimensions = new BitmapFactory.Options();
        imageDimensions.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, so outWidth and outHeight are filled without
        // loading pixels; when decoding fails, they are set to -1.
        BitmapFactory.decodeFile(videoInfo.name,
                imageDimensions);
        int imageWidth = imageDimensions.outWidth;
        int imageHeight = imageDimensions.outHeight;
        Intent startCrop = new Intent(NoCropWithEffectActivity.this, CropImageActivity.class);
        startCrop.putExtra("selectedImage", videoInfo);
        startCrop.putExtra("imageWidth", imageWidth);
        startCrop.putExtra("imageHeight", imageHeight);
        // Maps the EXIF orientation to degrees; any other orientation, including flips, and a read
        // failure leave 0.
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(videoInfo.name);
            int orientation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clears the parked image before launching, so a later layoutPreview run does not open the
        // crop screen a second time.
        pendingImage = null;
        int finalImageHeight;
        int finalImageWidth;
        // Slot size: portrait splits the spare height into two strips of full width, and landscape
        // splits the spare width into two strips of full height. With the 1280x720 frame and a
        // 405-wide video, each strip is (1280 - 405) / 2 = 437 by 720.
        if (isPortrait) {
            finalImageHeight = (backgroundHeight - foregroundHeight) / 2;
            finalImageWidth = backgroundWidth;
        } else {
            finalImageHeight = backgroundHeight;
            finalImageWidth = (backgroundWidth - foregroundWidth) / 2;
        }
        startCrop.putExtra("orientation", rotation);
        startCrop.putExtra("scaledImageWidth", finalImageWidth);
        startCrop.putExtra("scaledImageHeight", finalImageHeight);
        startActivityForResult(startCrop, cropRequestCode);
    }

    /**
     * Wires the views. Only when the intent carries extras does it read the aspect ratio, show the
     * loading dialog and hook the texture view, whose surface callback starts the player.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nocrop_edit_effects);
        ((TextView) findViewById(R.id.activity_nocropwithaudioSelectAudioMsg)).setText(getString(R.string.select_successive_images));
        if (getIntent().getExtras() != null) {
            aspectX = getIntent().getIntExtra("AspectX", 0);
            aspectY = getIntent().getIntExtra("AspectY", 0);
            // The dialog is indeterminate and can't be cancelled by the user; it is dismissed by
            // finishLoading or by the error listener.
            loadingDialog = ProgressDialog.show(NoCropWithEffectActivity.this, "",
                    getString(R.string.please_wait), true, false);
            // The texture view stays 1x1 until layoutPreview replaces these params with the fitted
            // size.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    1,
                    1);
            findViewById(R.id.backgroundVideoTextureView).setLayoutParams(params);
            videoTextureView = findViewById(R.id.backgroundVideoTextureView);
            videoTextureView.setSurfaceTextureListener(this);
        }
        // Restores which slot was being filled, so a crop result arriving after recreation lands
        // in the right slot.
        if (savedInstanceState != null) {
            selectedButtonId = savedInstanceState.getInt("currentSelectedCustomEffectImageButton");
        }
        opacityLabel = findViewById(R.id.opacity_label);
        opacitySeekBar = findViewById(R.id.opacity_seekBar);
        blurSeekBar = findViewById(R.id.blur_seekBar);
        noneTab = findViewById(R.id.btnNone);
        settingsButton = findViewById(R.id.settings);
        decoratedTab = findViewById(R.id.btnDecorated);
        createdTab = findViewById(R.id.btnCreated);
        // Field names and view ids do not line up: the a-slot views are slot1aLayout_portrait
        // (slotALayoutLandscape) and slot1aLayout_ (slotALayoutPortrait), and these are the ids
        // the crop result checks.
        slotBLayoutPortrait = findViewById(R.id.slotALayout);
        slotALayoutLandscape = findViewById(R.id.slot1aLayout_portrait);
        slotBLayoutLandscape = findViewById(R.id.slotALayout_portrait);
        slotALayoutPortrait = findViewById(R.id.slot1aLayout_);
        slotAHelpImage = findViewById(R.id.slot1aHelpImage);
        slotBHelpImage = findViewById(R.id.slotAHelpImage);
        playButton = findViewById(R.id.playButton);
        cancelButton = findViewById(R.id.cancelButton);
        // Clears crop keys left from an earlier session and deletes their cropped files; a
        // recreated screen keeps its own.
        if (savedInstanceState == null) {
            clearSavedCropPrefs();
        }
    }

    /**
     * Releases the player if the texture callback has not already cleared it; any failure is
     * ignored.
     */
    @Override
    public void onDestroy() {
        try {
            if (mediaPlayer != null) mediaPlayer.release();
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    /**
     * Records position and playing state before pausing; the whole step is skipped while the
     * player is not prepared.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && isPrepared) {
            try {
                savedPosition = getPlaybackPosition();
                wasPlayingBeforePause = isVideoPlaying();
            } catch (IllegalStateException ignore) {
            }
            pausePlayback();
        }
    }

    /**
     * Toggles playback from the button's tag. p means paused, so it starts the video, attaches the
     * blur view and restarts progressUpdater; s means playing, so it pauses. Other code calls this
     * after changing playback itself, to flip the tag and icon, so the tag has to match the real
     * state or the call starts or pauses the video again.
     */
    public void onPlayPauseVideo(View view) {
        if (view.getTag().toString().equals("p")) {
            view.setTag("s");
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_white_24dp,
                    0, 0, 0);
            startPlayback();
            ((VideoBlurBgImageView) findViewById(R.id.blurBackgroundView)).attachPlayer(mediaPlayer, videoTextureView);
            findViewById(R.id.videoSeekBar).postDelayed(progressUpdater, 100);
        } else if (view.getTag().toString().equals("s")) {
            view.setTag("p");
            ((Button) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_white_24dp,
                    0, 0, 0);
            pausePlayback();
        }
    }

    /**
     * Restores the state kept by onPause when something was playing or the position was past 0. If
     * the player is prepared, it seeks, marks the button as paused, and then either restarts
     * playback through onPlayPauseVideo or refreshes the bar once. If not, the request waits in
     * resumeOnPrepare and pendingSeekPosition for onPrepared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (wasPlayingBeforePause || savedPosition > 0) {
            if (isPrepared) {
                if (mediaPlayer != null) {
                    seekPlayback(savedPosition);
                    ((SeekBar) findViewById(R.id.videoSeekBar)).setProgress(getPlaybackPosition());
                }
                ((TextView) findViewById(R.id.videoSeekBarEndLabel)).setText(formatTime(savedPosition));
                // Setting the tag to p first makes the onPlayPauseVideo call below start playback
                // and show the pause icon.
                findViewById(R.id.videoSeekBarPlayPauseButton).setTag("p");
                if (wasPlayingBeforePause) {
                    if (mediaPlayer != null) {
                        startPlayback();
                        ((VideoBlurBgImageView) findViewById(R.id.blurBackgroundView)).attachPlayer(mediaPlayer, videoTextureView);
                    }
                    onPlayPauseVideo(findViewById(R.id.videoSeekBarPlayPauseButton));
                } else {
                    findViewById(R.id.videoSeekBar).postDelayed(progressUpdater, 100);
                }
            } else {
                resumeOnPrepare = wasPlayingBeforePause;
                pendingSeekPosition = savedPosition;
            }
            // Cleared so that the same position is not restored twice and a later finishLoading
            // sees 0.
            savedPosition = 0;
        }
    }


    /**
     * Only the slot selection is saved; the crop data already lives in SharedPreferences, which
     * onCreate leaves alone when recreating.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("currentSelectedCustomEffectImageButton", selectedButtonId);
    }

    /**
     * Attaches listeners to the controls that are visible at this moment; a control hidden here
     * gets no listener until the next onStart. It runs on every start and replaces the previous
     * listeners.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (blurSeekBar != null && blurSeekBar.getVisibility() == View.VISIBLE) {
            ((VideoBlurBgImageView) findViewById(R.id.blurBackgroundView)).setBlur(blurLevel * 5);
            // The blur bar runs 0 to 5 and the blur view receives level * 5, so its range is 0 to
            // 25.
            blurSeekBar.setMax(5);
            blurSeekBar.setProgress(blurLevel);
            blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    blurLevel = i;
                    ((VideoBlurBgImageView) findViewById(R.id.blurBackgroundView)).updateBlur(
                            blurLevel * 5, null, videoTextureView);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        if (settingsButton != null && settingsButton.getVisibility() == View.VISIBLE) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSettingsDialog();
                }
            });
        }

        if (noneTab != null && noneTab.getVisibility() == View.VISIBLE) {
            noneTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyNoneMode();
                }
            });
        }

        // The decorated tab gets a listener even when hidden. A tap applies the decorated state
        // first, then opens the chooser, telling it whether to load portrait effects; the result
        // arrives under request code 10000.
        if (decoratedTab != null) {
            decoratedTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyDecoratedMode();
                    Intent decoratedEffectsIntent = new Intent(NoCropWithEffectActivity.this, NoCropChooseEffectDialog.class);
                    decoratedEffectsIntent.putExtra("loadPortraitEffect", isPortrait);
                    NoCropWithEffectActivity.this.startActivityForResult(decoratedEffectsIntent, 10000);
                }
            });
        }

        if (createdTab != null && createdTab.getVisibility() == View.VISIBLE) {
            createdTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyCreatedMode();
                }
            });
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns the unchanged launching intent with RESULT_CANCELED.
                NoCropWithEffectActivity.this.setResult(Activity.RESULT_CANCELED, getIntent());
                NoCropWithEffectActivity.this.finish();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the launching intent itself with the sizes, blur strength and bit rate
                // added, so the caller also gets its own extras back.
                Intent returnIntent = getIntent();
                returnIntent.putExtra("nocropwitheffects", true);
                returnIntent.putExtra("videoBackgroundHeight", backgroundHeight);
                returnIntent.putExtra("videoBackgroundWidth", backgroundWidth);
                returnIntent.putExtra("videoForegroundHeight", foregroundHeight);
                returnIntent.putExtra("videoForegroundWidth", foregroundWidth);
                returnIntent.putExtra("chromaPower", computeChromaPower());
                returnIntent.putExtra("bitRate", bitRate);
                // Mode 2 without a chosen effect, and modes 0 or 1, add nothing beyond the common
                // extras.
                if (mode == 2 && selectedEffect != null) {
                    returnIntent.putExtra("opacity", opacityLevel / 10f);
                    returnIntent.putExtra("decorated_effect", selectedEffect);
                } else if (mode == 3) {
                    returnIntent.putExtra("created_effect", true);
                    // Created effects are sent only when slot a has a saved image; otherwise only
                    // created_effect is added. Each slot sends either the path of its cropped file
                    // or the crop rectangle plus the source path, and a slot never saved goes out
                    // as zeros and an empty path.
                    if (NoCropWithEffectActivity.this
                            .getSharedPreferences("videoeffectgalleryprefrences", Context.MODE_PRIVATE)
                            .contains("SelectedImagea")) {
                        SharedPreferences prefs = NoCropWithEffectActivity.this
                                .getSharedPreferences("videoeffectgalleryprefrences", Context.MODE_PRIVATE);
                        if (prefs.contains("croppedFileLocationa")) {
                            returnIntent.putExtra("croppedFileLocationa", prefs.getString("croppedFileLocationa", ""));
                        } else {
                            returnIntent.putExtra("CropAreaXPositiona", prefs.getFloat("CropAreaXPositiona", 0));
                            returnIntent.putExtra("CropAreaYPositiona", prefs.getFloat("CropAreaYPositiona", 0));
                            returnIntent.putExtra("CropAreaWidtha", prefs.getFloat("CropAreaWidtha", 0));
                            returnIntent.putExtra("CropAreaHeighta", prefs.getFloat("CropAreaHeighta", 0));
                            returnIntent.putExtra("SelectedImagea", prefs.getString("SelectedImagea", ""));
                        }
                        if (prefs.contains("croppedFileLocationb")) {
                            returnIntent.putExtra("croppedFileLocationb", prefs.getString("croppedFileLocationb", ""));
                        } else {
                            returnIntent.putExtra("CropAreaXPositionb", prefs.getFloat("CropAreaXPositionb", 0));
                            returnIntent.putExtra("CropAreaYPositionb", prefs.getFloat("CropAreaYPositionb", 0));
                            returnIntent.putExtra("CropAreaWidthb", prefs.getFloat("CropAreaWidthb", 0));
                            returnIntent.putExtra("CropAreaHeightb", prefs.getFloat("CropAreaHeightb", 0));
                            returnIntent.putExtra("SelectedImageb", prefs.getString("SelectedImageb", ""));
                        }
                        // Output names are the prefix, 1a and a timestamp with day, month,
                        // two-digit year, 12-hour clock and milliseconds. The two names format the
                        // time separately, so their last digits can differ.
                        returnIntent.putExtra("secondary",
                                "secondary" + "1a" + "-" + new SimpleDateFormat("ddMMyy-hhmmss.SSS", Locale.US).format(new Date()));
                        returnIntent.putExtra("primary",
                                "primary" + "1a" + "-" + new SimpleDateFormat("ddMMyy-hhmmss.SSS", Locale.US).format(new Date()));
                        returnIntent.putExtra("opacity", opacityLevel / 10f);
                    }
                }
                NoCropWithEffectActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                NoCropWithEffectActivity.this.finish();
            }
        });
    }

    /**
     * Scales the blur bar's progress by the video's longest side: above 1600 it is multiplied by
     * 11, then one step less for each 200 pixels down to 5 at 400, and below 400 it is unscaled.
     * Example: 1920x1080 with progress 3 gives 33, while exactly 1600 falls in the 1400 band and
     * gets times 10. It reads the bar directly, not blurLevel.
     */
    private int computeChromaPower() {
        int longestSide = videoWidth;
        if (longestSide <= videoHeight) longestSide = videoHeight;
        int chromaPower = blurSeekBar.getProgress();
        if (longestSide > 1600) {
            chromaPower = chromaPower * 11;
        } else if (longestSide >= 1400) {
            chromaPower = chromaPower * 10;
        } else if (longestSide >= 1200) {
            chromaPower = chromaPower * 9;
        } else if (longestSide >= 1000) {
            chromaPower = chromaPower * 8;
        } else if (longestSide >= 800) {
            chromaPower = chromaPower * 7;
        } else if (longestSide >= 600) {
            chromaPower = chromaPower * 6;
        } else if (longestSide >= 400) {
            chromaPower = chromaPower * 5;
        }
        return chromaPower;
    }

    /**
     * Switches to no effect: mode 1, shows the play button and blur view, marks this tab red and
     * the others black, empties the overlay image, hides the opacity controls, slots and help
     * icons, and deletes any saved crops.
     */
    private void applyNoneMode() {
        mode = 1;
        if (playButton.getVisibility() == View.GONE)
            playButton.setVisibility(View.VISIBLE);
        findViewById(R.id.blurBackgroundView).setVisibility(View.VISIBLE);
        // The selected tab is tracked only through text colour, red for selected and black for the
        // rest, and each swap checks the current colour first.
        if (noneTab.getCurrentTextColor() == Color.parseColor("#000000")) {
            noneTab.setTextColor(Color.parseColor("#ed1c24"));
        }
        if (decoratedTab != null && decoratedTab.getVisibility() == View.VISIBLE
                && decoratedTab.getCurrentTextColor() == Color.parseColor("#ed1c24")) {
            decoratedTab.setTextColor(Color.parseColor("#000000"));
        }
        if (createdTab != null && createdTab.getVisibility() == View.VISIBLE
                && createdTab.getCurrentTextColor() == Color.parseColor("#ed1c24")) {
            createdTab.setTextColor(Color.parseColor("#000000"));
        }
        ((ImageView) findViewById(R.id.backgroundImageView)).setImageBitmap(null);
        if (opacityLabel.getVisibility() == View.VISIBLE) {
            opacityLabel.setVisibility(View.GONE);
        }
        if (opacitySeekBar.getVisibility() == View.VISIBLE) {
            opacitySeekBar.setVisibility(View.GONE);
        }
        if (slotBLayoutLandscape.getVisibility() == View.VISIBLE) {
            slotBLayoutLandscape.setVisibility(View.GONE);
        }
        if (slotALayoutLandscape.getVisibility() == View.VISIBLE) {
            slotALayoutLandscape.setVisibility(View.GONE);
        }
        if (slotALayoutPortrait.getVisibility() == View.VISIBLE) {
            slotALayoutPortrait.setVisibility(View.GONE);
        }

        if (slotBLayoutPortrait.getVisibility() == View.VISIBLE) {
            slotBLayoutPortrait.setVisibility(View.GONE);
        }
        if (slotBHelpImage.getVisibility() == View.VISIBLE)
            slotBHelpImage.setVisibility(View.GONE);
        if (slotAHelpImage.getVisibility() == View.VISIBLE)
            slotAHelpImage.setVisibility(View.GONE);
        clearSavedCropPrefs();
    }

    /**
     * Switches to decorated: mode 2, highlights its tab, hides the created slots and help icons,
     * and drops any saved crops. The overlay image and opacity controls are left as they are;
     * after a chooser result, onActivityResult has drawn the effect just before calling this.
     */
    private void applyDecoratedMode() {
        // Decorated Selected
        mode = 2;
        if (playButton.getVisibility() == View.GONE)
            playButton.setVisibility(View.VISIBLE);
        if (decoratedTab.getCurrentTextColor() == Color.parseColor("#000000")) {
            decoratedTab.setTextColor(Color.parseColor("#ed1c24"));
        }
        if (noneTab.getCurrentTextColor() == Color.parseColor("#ed1c24")) {
            noneTab.setTextColor(Color.parseColor("#000000"));
        }
        if (createdTab.getCurrentTextColor() == Color.parseColor("#ed1c24")) {
            createdTab.setTextColor(Color.parseColor("#000000"));
        }
        if (slotALayoutLandscape.getVisibility() == View.VISIBLE) {
            slotALayoutLandscape.setVisibility(View.GONE);
        }
        if (slotBLayoutLandscape.getVisibility() == View.VISIBLE) {
            slotBLayoutLandscape.setVisibility(View.GONE);
        }

        if (slotALayoutPortrait.getVisibility() == View.VISIBLE) {
            slotALayoutPortrait.setVisibility(View.GONE);
        }

        if (slotBLayoutPortrait.getVisibility() == View.VISIBLE) {
            slotBLayoutPortrait.setVisibility(View.GONE);
        }
        if (slotBHelpImage.getVisibility() == View.VISIBLE)
            slotBHelpImage.setVisibility(View.GONE);
        if (slotAHelpImage.getVisibility() == View.VISIBLE)
            slotAHelpImage.setVisibility(View.GONE);
        clearSavedCropPrefs();
    }

    private ImageView slotAHelpImage;
    private ImageView slotBHelpImage;

    /**
     * Switches to created: mode 3, hides the play button until restoreSavedCrops finds both slots
     * filled, hides the opacity controls, clears the overlay and the saved crops, then shows the
     * slot pair and help icon that match the orientation.
     */
    private void applyCreatedMode() {
        // Created Selected
        mode = 3;
        if (playButton.getVisibility() == View.VISIBLE)
            playButton.setVisibility(View.GONE);
        if (noneTab.getCurrentTextColor() == Color.parseColor("#ed1c24")) {
            noneTab.setTextColor(Color.parseColor("#000000"));
        }
        if (decoratedTab.getCurrentTextColor() == Color.parseColor("#ed1c24")) {
            decoratedTab.setTextColor(Color.parseColor("#000000"));
        }
        if (opacitySeekBar.getVisibility() == View.VISIBLE) {
            opacitySeekBar.setVisibility(View.GONE);
        }
        if (opacityLabel.getVisibility() == View.VISIBLE) {
            opacityLabel.setVisibility(View.GONE);
        }
        if (createdTab.getCurrentTextColor() == Color.parseColor("#000000")) {
            createdTab.setTextColor(Color.parseColor("#ed1c24"));
        }
        ((ImageView) findViewById(R.id.backgroundImageView)).setImageBitmap(null);
        // Alpha goes back to 1, since a rendered decorated effect leaves the view at 0.3.
        findViewById(R.id.backgroundImageView).setAlpha(1f);
        clearSavedCropPrefs();
        if (!isPortrait) {
            // Listeners are attached only when a slot goes from hidden to visible; a slot click
            // opens the image picker and records which slot was tapped.
            if (slotALayoutLandscape.getVisibility() == View.GONE) {
                slotALayoutLandscape.setVisibility(View.VISIBLE);
                slotALayoutLandscape.setOnClickListener(createPickImageListener());
            }
            if (slotBLayoutLandscape.getVisibility() == View.GONE) {
                slotBLayoutLandscape.setVisibility(View.VISIBLE);
                slotBLayoutLandscape.setOnClickListener(createPickImageListener());
            }
            // The help icon opens a dialog with the created-effect hint; landscape uses
            // slotBHelpImage and portrait uses slotAHelpImage.
            if (slotBHelpImage.getVisibility() == View.GONE) {
                slotBHelpImage.setVisibility(View.VISIBLE);
                slotBHelpImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(NoCropWithEffectActivity.this);
                        adb.setMessage(R.string.hint_created_effect_area)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        adb.create().show();
                    }
                });
            }
        } else {
            if (slotBLayoutPortrait.getVisibility() == View.GONE) {
                slotBLayoutPortrait.setVisibility(View.VISIBLE);
                slotBLayoutPortrait.setOnClickListener(createPickImageListener());
            }
            if (slotALayoutPortrait.getVisibility() == View.GONE) {
                slotALayoutPortrait.setVisibility(View.VISIBLE);
                slotALayoutPortrait.setOnClickListener(createPickImageListener());
            }
            if (slotAHelpImage.getVisibility() == View.GONE) {
                slotAHelpImage.setVisibility(View.VISIBLE);
                slotAHelpImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(NoCropWithEffectActivity.this);
                        adb.setMessage(R.string.hint_created_effect_area)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        adb.create().show();
                    }
                });
            }
        }
    }

    /**
     * Shows the opacity label and bar. The bar is set up only when it was hidden: range 0 to 10,
     * starting at 3, with a listener that applies user moves as image alpha, so 7 gives 0.7. A bar
     * that is already visible keeps its progress and listener.
     */
    private void showOpacityControls() {
        if (opacityLabel != null)
            opacityLabel.setVisibility(View.VISIBLE);

        if (opacitySeekBar != null && opacitySeekBar.getVisibility() == View.GONE) {
            opacitySeekBar.setVisibility(View.VISIBLE);
            opacitySeekBar.setMax(10);
            opacitySeekBar.setProgress(3);
            opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (b) {
                        opacityLevel = i;
                        ImageView previewImageView = findViewById(R.id.backgroundImageView);
                        previewImageView.setAlpha((float) opacityLevel / 10);
                        previewImageView.invalidate();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

    }

    /**
     * Forgets both slots: removes the crop rectangles and source paths, deletes the cropped files
     * whose paths were stored, and drops those keys. apply writes to disk in the background, but
     * the in-memory preferences change at once, so a read straight after sees the keys gone.
     */
    private void clearSavedCropPrefs() {
        SharedPreferences imageData = getSharedPreferences("videoeffectgalleryprefrences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = imageData.edit();
        prefEditor.remove("CropAreaXPositiona");
        prefEditor.remove("CropAreaYPositiona");
        prefEditor.remove("CropAreaWidtha");
        prefEditor.remove("CropAreaHeighta");
        prefEditor.remove("SelectedImagea");
        if (imageData.contains("croppedFileLocationa")) {
            new File(imageData.getString("croppedFileLocationa", "")).delete();
            prefEditor.remove("croppedFileLocationa");
        }
        prefEditor.remove("CropAreaXPositionb");
        prefEditor.remove("CropAreaYPositionb");
        prefEditor.remove("CropAreaWidthb");
        prefEditor.remove("CropAreaHeightb");
        prefEditor.remove("SelectedImageb");
        if (imageData.contains("croppedFileLocationb")) {
            new File(imageData.getString("croppedFileLocationb", "")).delete();
            prefEditor.remove("croppedFileLocationb");
        }
        prefEditor.apply();
    }

    /**
     * Draws the chosen vector effect twice into a bitmap the size of the overlay image view, one
     * copy per free side. The second copy is passed through BitmapUtils.scaleBitmap with a -1
     * scale on one axis about its centre. The result is shown at opacity 0.3. This relies on the
     * texture view already having its fitted size from layoutPreview.
     */
    private void renderEffectPreview() {

        final View finalContentLayout = findViewById(R.id.backgroundImageView);
        final View thumbnailForeground = findViewById(R.id.backgroundVideoTextureView);
        Bitmap result;
        if (!isPortrait) {
            int previewContainerHeight = finalContentLayout.getHeight();
            // Free space on each side of the video
            int sideSpace = (int) ((finalContentLayout.getWidth() - thumbnailForeground.getWidth()) * 1.0 / 2.0);
            // Shrinks a trial height one pixel at a time, starting one below the view height,
            // until the strip thickness pad = height / 1920 * 420 * 0.97 fits the side space. For
            // a 607-high view with 369 pixels of side space, the first try, 606, gives pad 128 and
            // stops.
            int finalHeight = previewContainerHeight;
            double scaledSize;
            int pad;
            do {
                finalHeight -= 1;
                scaledSize = finalHeight;
                pad = (int) (scaledSize * 1.0 / 1920.0 * 420.0 * 0.97);
            } while (pad > sideSpace);
            // The effect's length along the strip is 97 percent of the trial size: 606 gives 587,
            // drawn at top (607 - 587) / 2 = 10.
            int effectLength = (int) (scaledSize * 0.97);
            Bitmap effect = BitmapUtils.vectorDrawableToBitmap(this, selectedEffect.resId, effectLength, pad);
            Bitmap effectFlip = BitmapUtils.scaleBitmap(effect, -1, 1, effect.getWidth() / 2.0f, effect.getHeight() / 2.0f);
            // Centres each copy in its side strip. The division is on ints, so (369 - 128) / 2 =
            // 120, and the second copy sits at width - pad - left, the same distance from the
            // right edge.
            float left = (sideSpace - pad) / 2;
            float top = (previewContainerHeight - effectLength) / 2;
            result = Bitmap.createBitmap(finalContentLayout.getWidth(), finalContentLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(effect, left, top, null);
            canvas.drawBitmap(effectFlip, finalContentLayout.getWidth() - pad - left, top, null);
        } else {
            // Portrait case: the same fit across the width, with space above and below. The trial
            // starts at the full width, because it is raised by one before the first decrement,
            // and the copies sit at top and at height - pad - top.
            int previewContainerWidth = finalContentLayout.getWidth();
            // Free space above and below the video
            int sideSpace = (int) ((finalContentLayout.getHeight() - thumbnailForeground.getHeight()) * 1.0 / 2.0);
            int previewContainerHeight = finalContentLayout.getHeight();
            int finalWidth = previewContainerWidth + 1;
            double scaledSize;
            int pad;
            do {
                finalWidth -= 1;
                scaledSize = finalWidth;
                pad = (int) (scaledSize * 1.0 / 1920.0 * 420.0 * 0.97);
            } while (pad > sideSpace);
            int effectLength = (int) (scaledSize * 0.97);
            Bitmap effect = BitmapUtils.vectorDrawableToBitmap(this, selectedEffect.resId, pad, effectLength);
            Bitmap effectFlip = BitmapUtils.scaleBitmap(effect, 1, -1, effect.getWidth() / 2.0f, effect.getHeight() / 2.0f);
            result = Bitmap
                    .createBitmap(finalContentLayout.getWidth(), finalContentLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            float top = (sideSpace - pad) / 2;
            float left = (previewContainerWidth - effectLength) / 2;
            canvas.drawBitmap(effect, left, top, null);
            canvas.drawBitmap(effectFlip, left,
                    previewContainerHeight - pad - top, null);
        }
        // Each newly rendered effect resets opacity to 3 tenths on both the view and the bar.
        opacityLevel = 3;
        ImageView previewImageView = findViewById(R.id.backgroundImageView);
        previewImageView.setAlpha((float) opacityLevel / 10);
        opacitySeekBar.setProgress(opacityLevel);
        previewImageView.setImageBitmap(result);
    }

    /**
     * Handles three results: the decorated chooser (10000), the image picker and the crop screen.
     * Other request codes get only the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000) {
            // A chosen effect is drawn, then the decorated state is applied, the blur view shown
            // and the opacity controls revealed. Cancelling the chooser falls back to the none
            // state, and any other result code changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                selectedEffect = (ResIdMapper) data.getSerializableExtra("selectedEffect");
                if (selectedEffect == null) return;
                renderEffectPreview();
                applyDecoratedMode();
                findViewById(R.id.blurBackgroundView).setVisibility(View.VISIBLE);
                showOpacityControls();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                applyNoneMode();
            }
        } else if (requestCode == pickRequestCode) {
            if (resultCode == RESULT_OK) {
                mode = 3;
                int columnIndex;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column; a null cursor or an empty result does nothing.
                Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        VideoInfo imageInfo = new VideoInfo();
                        imageInfo.name = cursor.getString(columnIndex);
                        // Before layoutPreview has run, the sizes are 0, so the image waits in
                        // pendingImage and layoutPreview opens the crop screen for it.
                        if (foregroundWidth > 0 && backgroundHeight > 0) {
                            startCropActivity(imageInfo);
                        } else {
                            pendingImage = imageInfo;
                        }
                    }
                    cursor.close();
                }
            } else {
                // A cancelled pick forgets which slot was tapped.
                selectedButtonId = 0;
            }
        } else if (requestCode == cropRequestCode) {
            // Stores the crop under suffix a when the tapped slot was one of the two a views, and
            // otherwise under b, including when selectedButtonId is 0. The rectangle is always
            // stored; the cropped file path is stored only when the crop screen sent one, and
            // restoreSavedCrops prefers the file. The filled slot's views are then hidden.
            if (resultCode == RESULT_OK) {
                mode = 3;
                String croppedFileLocation = null;
                SharedPreferences imageData = getSharedPreferences("videoeffectgalleryprefrences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = imageData.edit();
                VideoInfo imagePicked = (VideoInfo) data.getSerializableExtra("selectedImage");
                boolean isCropped = data.hasExtra("croppedFileLocation");
                float x = data.getFloatExtra("CropAreaXPosition", 0);
                float y = data.getFloatExtra("CropAreaYPosition", 0);
                float width = data.getFloatExtra("CropAreaWidth", 0);
                float height = data.getFloatExtra("CropAreaHeight", 0);
                if (selectedButtonId == R.id.slot1aLayout_portrait || selectedButtonId == R.id.slot1aLayout_) {
                    prefEditor.putFloat("CropAreaXPositiona", x);
                    prefEditor.putFloat("CropAreaYPositiona", y);
                    prefEditor.putFloat("CropAreaWidtha", width);
                    prefEditor.putFloat("CropAreaHeighta", height);
                    prefEditor.putString("SelectedImagea", imagePicked.name);
                    if (isCropped) {
                        croppedFileLocation = data.getStringExtra("croppedFileLocation");
                        prefEditor.putString("croppedFileLocationa",
                                croppedFileLocation);
                    }
                    prefEditor.apply();
                    slotALayoutLandscape.setVisibility(View.GONE);
                    slotALayoutPortrait.setVisibility(View.GONE);
                    slotAHelpImage.setVisibility(View.GONE);

                } else {
                    prefEditor.putFloat("CropAreaXPositionb", x);
                    prefEditor.putFloat("CropAreaYPositionb", y);
                    prefEditor.putFloat("CropAreaWidthb", width);
                    prefEditor.putFloat("CropAreaHeightb", height);
                    prefEditor.putString("SelectedImageb", imagePicked.name);
                    if (isCropped) {
                        croppedFileLocation = data.getStringExtra("croppedFileLocation");
                        prefEditor.putString("croppedFileLocationb",
                                croppedFileLocation);
                    }
                    prefEditor.apply();
                    slotBLayoutLandscape.setVisibility(View.GONE);
                    slotBLayoutPortrait.setVisibility(View.GONE);
                    slotBHelpImage.setVisibility(View.GONE);
                }
                // Repaints the overlay only once the frame size is known.
                if (backgroundWidth > 0)
                    restoreSavedCrops();

            }
            // Reset whatever the result code, so the next pick needs a new slot tap.
            selectedButtonId = 0;
        }
    }

    // Restore crop area
    private void restoreSavedCrops() {
        // Builds the created-effect overlay from both slots. Each slot bitmap comes from its
        // cropped file when one is stored, and otherwise from decoding just the saved rectangle of
        // the source image. The bitmaps are stretched to the strip size measured from the views
        // and drawn at the start and end of the overlay, and the unscaled ones are recycled. An
        // IOException, such as a missing file, leaves the overlay unchanged.
        SharedPreferences savedPreferences = getSharedPreferences("videoeffectgalleryprefrences", Context.MODE_PRIVATE);
        Bitmap bitmapB = null;
        Bitmap bitmapA = null;
        try {

            if (savedPreferences.contains("croppedFileLocationb")) {
                InputStream inputStream = new FileInputStream(savedPreferences.getString("croppedFileLocationb", ""));
                bitmapB = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
                inputStream.close();
            } else if (savedPreferences.contains("SelectedImageb")) {

                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(savedPreferences.getString("SelectedImageb", ""), false);
                final Rect rect = new Rect();
                // Saved floats are truncated to ints, so x 10.7, y 20.2, width 300.9 and height
                // 400.5 decode the region left 10, top 20, right 310, bottom 420.
                rect.left = (int) savedPreferences.getFloat("CropAreaXPositionb", 0);
                rect.top = (int) savedPreferences.getFloat("CropAreaYPositionb", 0);
                rect.right = rect.left + (int) savedPreferences.getFloat("CropAreaWidthb", 0);
                rect.bottom = rect.top + (int) savedPreferences.getFloat("CropAreaHeightb", 0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmapB = decoder.decodeRegion(rect, options);
                try {
                    decoder.recycle();
                } catch (Exception ignore) {
                }
            }

            if (savedPreferences.contains("croppedFileLocationa")) {
                InputStream inputStream = new FileInputStream(savedPreferences.getString("croppedFileLocationa", ""));
                bitmapA = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
                inputStream.close();
            } else if (savedPreferences.contains("SelectedImagea")) {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(savedPreferences.getString("SelectedImagea", ""), false);
                final Rect rect = new Rect();
                rect.left = (int) savedPreferences.getFloat("CropAreaXPositiona", 0);
                rect.top = (int) savedPreferences.getFloat("CropAreaYPositiona", 0);
                rect.right = rect.left + (int) savedPreferences.getFloat("CropAreaWidtha", 0);
                rect.bottom = rect.top + (int) savedPreferences.getFloat("CropAreaHeighta", 0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmapA = decoder.decodeRegion(rect, options);
                try {
                    decoder.recycle();
                } catch (Exception ignore) {
                }
            }

            Bitmap result = null;
            final View contentView = findViewById(R.id.backgroundImageView);
            // A frame no wider than the video means the video spans the full width, which is the
            // portrait layout. Slot a is drawn at the top and slot b at the bottom, each the full
            // view width and half the spare height.
            if (backgroundWidth <= foregroundWidth) {
                // Slots above and below the video
                int targetHeight = (int) (((contentView.getHeight() - findViewById(R.id.backgroundVideoTextureView).getHeight()) * 1.0) / 2);
                int targetWidth = contentView.getWidth();
                Bitmap scaledBitmapA = null;
                if (bitmapA != null)
                    scaledBitmapA = Bitmap.createScaledBitmap(bitmapA, targetWidth, targetHeight, true);
                Bitmap scaledBitmapB = null;
                if (bitmapB != null)
                    scaledBitmapB = Bitmap.createScaledBitmap(bitmapB, targetWidth, targetHeight, true);

                // Here both slots filled show the play button and the blur view. The overlay
                // bitmap is created even when neither slot has an image, giving a transparent
                // overlay.
                if (scaledBitmapA != null && scaledBitmapB != null) {
                    findViewById(R.id.playButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.blurBackgroundView).setVisibility(View.VISIBLE);
                }
                result = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(result);
                if (scaledBitmapA != null)
                    canvas.drawBitmap(scaledBitmapA, 0, 0, null);
                if (scaledBitmapB != null)
                    canvas.drawBitmap(scaledBitmapB, 0, contentView.getHeight() - targetHeight, null);
            } else {
                // Slots left and right of the video
                int targetWidth = (contentView.getWidth() - findViewById(R.id.backgroundVideoTextureView).getWidth()) / 2;
                // Landscape: slot a on the left and slot b on the right, each half the spare width
                // and the full height. Both filled show only the play button, and with neither
                // filled, result stays null and the overlay is cleared.
                int targetHeight = contentView.getHeight();
                Bitmap scaledBitmapA = null;
                if (bitmapA != null)
                    scaledBitmapA = Bitmap.createScaledBitmap(bitmapA, targetWidth, targetHeight, true);
                Bitmap scaledBitmapB = null;
                if (bitmapB != null)
                    scaledBitmapB = Bitmap.createScaledBitmap(bitmapB, targetWidth, targetHeight, true);
                if (bitmapB != null || bitmapA != null) {
                    result = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(result);
                    if (scaledBitmapA != null && scaledBitmapB != null) {
                        playButton.setVisibility(View.VISIBLE);
                    }
                    if (scaledBitmapA != null)
                        canvas.drawBitmap(scaledBitmapA, 0, 0, null);
                    if (scaledBitmapB != null)
                        canvas.drawBitmap(scaledBitmapB, contentView.getWidth() - targetWidth, 0, null);
                }
            }
            // The unscaled bitmaps are recycled once the scaled copies have been drawn.
            try {
                if (bitmapB != null) bitmapB.recycle();
            } catch (Exception ignore) {
            }
            try {
                if (bitmapA != null) bitmapA.recycle();
            } catch (Exception ignore) {
            }
            ImageView currentimageViewResultPreview = ((ImageView) contentView);
            // Exactly one filled slot shows the opacity controls and sets the overlay fully opaque
            // at 10; with both or neither filled, the opacity is left as it was.
            if ((bitmapA == null && bitmapB != null) || (bitmapA != null && bitmapB == null)) {
                showOpacityControls();
                opacityLevel = 10;
                currentimageViewResultPreview.setAlpha((float) opacityLevel / 10);
                opacitySeekBar.setProgress(opacityLevel);
            }
            currentimageViewResultPreview.setImageBitmap(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the player for the given texture. All listeners are set before the data source.
     * prepare runs synchronously, and on failure the error listener is called by hand with an
     * unknown error and an IO extra. The surface is attached only after prepare.
     */
    private void preparePlayer(SurfaceTexture surface) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Sets isPrepared before anything else, so the wrappers below act on the
                    // player directly. A stored duration of 0 is filled from the player and
                    // written back into the intent extra, so later reads of the VideoInfo see it.
                    isPrepared = true;
                    VideoInfo chosenVideoToEdit = (VideoInfo) NoCropWithEffectActivity.this.getIntent().getSerializableExtra(
                            "VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
                    if (chosenVideoToEdit.duration == 0) {
                        chosenVideoToEdit.duration = mp.getDuration();
                        NoCropWithEffectActivity.this.getIntent().putExtra(
                                "VideoGalleryActivity.EXTRA_SELECTED_VIDEO", chosenVideoToEdit);
                    }
                    ((SeekBar) findViewById(R.id.videoSeekBar)).setMax(getPlaybackDuration());
                    // Applies a seek or start requested while loading, then runs finishLoading and
                    // layoutPreview, and only then clears the pending values.
                    if (pendingSeekPosition != 0) {
                        seekPlayback((int) pendingSeekPosition);
                    }
                    if (resumeOnPrepare) {
                        startPlayback();
                    }
                    finishLoading();
                    layoutPreview();
                    resumeOnPrepare = false;
                    pendingSeekPosition = 0;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of the video it rewinds to 0, the bar and label reset, and the
                    // button is toggled, which pauses and shows play when its tag is s.
                    seekPlayback(0);
                    ((SeekBar) findViewById(R.id.videoSeekBar)).setProgress(0);
                    ((TextView) findViewById(R.id.videoSeekBarEndLabel)).setText(formatTime(getPlaybackPosition()));
                    onPlayPauseVideo(findViewById(R.id.videoSeekBarPlayPauseButton));
                }
            });
            mediaPlayer.setOnErrorListener(playerErrorListener = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ignore) {
                    }

                    String errorMsg;

                    // Maps the error to a name. The progressive-playback and server-died codes,
                    // and the unknown code with any extra, get a name; any other what value gets
                    // an empty name and no dialog. Returning true marks the error as handled, so
                    // MediaPlayer does not also call the completion listener.
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            errorMsg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                            break;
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
                        default:
                            errorMsg = "";
                            break;
                    }

                    // Only known errors show the unsupported-device dialog
                    if (errorMsg.length() > 0) {


                        AlertDialog.Builder builder = new AlertDialog.Builder(NoCropWithEffectActivity.this);
                        builder.setMessage(R.string.not_supported_device)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            mediaPlayer.release();
                                        } catch (Exception ignore) {
                                        }
                                        // Closing the dialog releases the player and finishes with
                                        // result code 5, distinct from both OK and cancelled.
                                        NoCropWithEffectActivity.this.setResult(5, getIntent());
                                        NoCropWithEffectActivity.this.finish();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();

                    }

                    return true;
                }
            });
            // Set after the listeners, so that a file that can't be opened reaches the error
            // listener through the failed prepare below.
            mediaPlayer.setDataSource(((VideoInfo) getIntent().getSerializableExtra(
                    "VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name);

        } catch (
                Exception e) {
            e.printStackTrace();
        }
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed prepare, including one after a setDataSource failure, goes to the same
            // error handling. UNKNOWN with an IO extra gets the MEDIA_ERROR_UNKNOWN name, so the
            // unsupported-device dialog is shown.
            playerErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        mediaPlayer.setSurface(playerSurface = new Surface(surface));
    }

    /**
     * Ends the loading state. When savedPosition is 0, it starts playback and the blur view, and
     * 500 ms later pauses, hands the button to onPlayPauseVideo and dismisses the dialog.
     * Otherwise it only dismisses the dialog, and dismiss failures are ignored.
     */
    private void finishLoading() {
        if (savedPosition == 0) {
            startPlayback();
            ((VideoBlurBgImageView) findViewById(R.id.blurBackgroundView)).attachPlayer(mediaPlayer, videoTextureView);
            videoTextureView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pausePlayback();
                    onPlayPauseVideo(findViewById(R.id.videoSeekBarPlayPauseButton));
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ignore) {
                    }
                }
            }, 500);
        } else {
            try {
                loadingDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * isPrepared guards every player call; resumeOnPrepare and pendingSeekPosition hold a start or
     * seek requested before that, which onPrepared applies and clears.
     */
    private boolean isPrepared = false;
    private boolean resumeOnPrepare = false;
    private long pendingSeekPosition = 0;

    /**
     * Each new surface texture builds a new player, so a texture that is destroyed and recreated
     * restarts loading.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        preparePlayer(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Reset and release are tried separately, so a failure in one does not skip the other.
        // isPrepared goes false, so the wrappers fall back to storing requests.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Exception ignore) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception ignore) {
            }
            mediaPlayer = null;
            isPrepared = false;
        }
        // The player's surface goes with its texture, and true lets the view release the texture.
        if (playerSurface != null) {
            playerSurface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Returns 0 while no prepared player exists, so the bar and label show the start.
     */
    public int getPlaybackPosition() {
        if (mediaPlayer != null && isPrepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns -1 while not prepared; onPrepared sets the bar maximum after isPrepared is true, so
     * it gets the real duration.
     */
    public int getPlaybackDuration() {
        if (mediaPlayer != null && isPrepared) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public boolean isVideoPlaying() {
        return mediaPlayer != null && isPrepared && mediaPlayer.isPlaying();
    }

    /**
     * Without a prepared player, the position is kept for onPrepared instead of being dropped.
     */
    public void seekPlayback(int pos) {
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.seekTo(pos);
        } else {
            pendingSeekPosition = pos;
        }
    }

    /**
     * Without a prepared player, the start is remembered and performed in onPrepared.
     */
    public void startPlayback() {
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.start();
            resumeOnPrepare = false;
        } else {
            resumeOnPrepare = true;
        }
    }

    /**
     * Always clears a remembered start, so a pause before preparation cancels it; only a player
     * that is playing gets paused.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        resumeOnPrepare = false;
    }

    /**
     * Builds the encoding settings dialog from the default SharedPreferences: preset radio
     * buttons, a CRF bar defaulting to 20, and a bit rate field filled in the background. OK
     * writes the preset and CRF back and parses the bit rate into bitRate; Cancel changes nothing.
     */
    private void showSettingsDialog() {
        SharedPreferences sharedPrefs;
        AlertDialog.Builder builder = new AlertDialog.Builder(NoCropWithEffectActivity.this);

        final View dialogView = View.inflate(NoCropWithEffectActivity.this, R.layout.settings_dialog, null);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(NoCropWithEffectActivity.this);
        String preference = sharedPrefs.getString(NoCropWithEffectActivity.this.getString(R.string.ffmpeg_preset), "Fast");
        // Stored names map to radio buttons: Default selects medium, Fast and Slow select their
        // own, and anything else selects the UltraFast button. Saving maps medium to Default and
        // the last button to Medium, which again selects UltraFast on the next open, so each
        // choice comes back as it was saved.
        switch (preference) {
            case "Default":
                ((RadioButton) dialogView.findViewById(R.id.ffmpeg_preset_medium_radioButton)).setChecked(true);
                break;
            case "Fast":
                ((RadioButton) dialogView.findViewById(R.id.ffmpeg_preset_fast_radioButton)).setChecked(true);
                break;
            case "Slow":
                ((RadioButton) dialogView.findViewById(R.id.ffmpeg_preset_slow_radioButton)).setChecked(true);
                break;
            default:
                ((RadioButton) dialogView.findViewById(R.id.ffmpeg_preset_UltraFast_radioButton)).setChecked(true);
                break;
        }
        int quality = sharedPrefs.getInt(NoCropWithEffectActivity.this.getString(R.string.ffmpeg_crf), 20);
        ((SeekBar) dialogView.findViewById(R.id.ffmpeg_crf_seekBar)).setProgress(quality);
        ((SeekBar) dialogView.findViewById(R.id.ffmpeg_crf_seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The value label follows only user moves; its first text is set from the stored
                // quality below.
                if (b) {
                    ((TextView) dialogView.findViewById(R.id.ffmpeg_crf_value_tv)).setText(String.valueOf(i));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialogView.findViewById(R.id.ffmpeg_crf_title_tv).setClickable(true);
        ((TextView) dialogView.findViewById(R.id.ffmpeg_crf_title_tv)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) dialogView.findViewById(R.id.ffmpeg_crf_title_tv)).setText(Html.fromHtml(getString(R.string.settings_dialog_content)));
        ((TextView) dialogView.findViewById(R.id.ffmpeg_crf_value_tv)).setText(String.valueOf(quality));

        VideoInfo video = (VideoInfo) getIntent().getSerializableExtra(
                "VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        // Fills the bit rate field from the video file on a background thread.
        new LoadValueTask(dialogView, video.name).execute();

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Get the value of the SeekBar
                SeekBar seekbar = dialogView.findViewById(R.id.ffmpeg_crf_seekBar);
                int crfVal = seekbar.getProgress();

                // Get the value of the radio buttons
                String ffmpegPreset;
                if (((RadioButton) dialogView.findViewById(R.id.ffmpeg_preset_medium_radioButton)).isChecked()) {
                    ffmpegPreset = "Default";
                } else if (((RadioButton) dialogView.findViewById(R.id.ffmpeg_preset_fast_radioButton)).isChecked()) {
                    ffmpegPreset = "Fast";
                } else if (((RadioButton) dialogView.findViewById(R.id.ffmpeg_preset_slow_radioButton)).isChecked()) {
                    ffmpegPreset = "Slow";
                } else {
                    ffmpegPreset = "Medium";
                }

                //Set the value in Settings
                PreferenceManager.getDefaultSharedPreferences(NoCropWithEffectActivity.this).edit()
                        .putString(NoCropWithEffectActivity.this.getString(R.string.ffmpeg_preset), ffmpegPreset)
                        .putInt(NoCropWithEffectActivity.this.getString(R.string.ffmpeg_crf), crfVal).apply();

                // A blank or non-numeric field leaves bitRate at its previous value.
                try {
                    bitRate = Float.parseFloat(((EditText) dialogView.findViewById(R.id.bitrate_et)).getText().toString().trim());
                } catch (Exception ignore) {
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private VideoInfo pendingImage;

    private View.OnClickListener createPickImageListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedButtonId = v.getId();
                Intent intent = new Intent();
                intent.putExtra("playButtonActionText", "Select");
                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);

                MediaFileUtils.showAppChooser(NoCropWithEffectActivity.this, Intent.ACTION_PICK, null, "image/*",
                        "Select Image Using", pickRequestCode, null,
                        NoCropWithEffectActivity.this.getString(R.string.notallowedonlyaccessfremovablestorage), intent);
            }
        };
    }

    /**
     * Reads the video's bit rate off the main thread and writes it into the dialog's bit rate
     * field. The view is held weakly, so a closed dialog can be collected; the work and the write
     * are skipped once it is gone.
     */
    private static class LoadValueTask extends AsyncTask<Void, Void, Float> {
        private WeakReference<View> view;
        private String path;

        LoadValueTask(View view, String path) {
            this.view = new WeakReference<>(view);
            this.path = path;
        }

        @Override
        protected Float doInBackground(Void... voids) {
            try {
                if (view.get() != null) {
                    // Any failure, or a dialog already gone, yields 0.
                    return new FfmpegCommands().getBitrateKbps(path);
                }
            } catch (Exception ignore) {
            }
            return 0f;
        }

        @Override
        protected void onPostExecute(Float i) {
            // Writes two decimals in US format, so 1234.5 becomes 1234.50.
            if (view.get() != null) {
                ((EditText) view.get().findViewById(R.id.bitrate_et)).setText(String.format(Locale.US, "%.2f", i));

            }
        }
    }

    /**
     * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour on; zero and negative values
     * give 00:00. Examples: 125000 gives 02:05, and 3725000 gives 01:02:05.
     */
    private String formatTime(long milliseconds) {
        if (milliseconds > 0) {

            String hms = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
            if (TimeUnit.MILLISECONDS.toHours(milliseconds) > 0) {
                return hms;
            }

            // Reached only under one hour, so the total minutes shown here stay below 60.
            String ms = String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));


            return ms;

        } else {
            return String.format(Locale.US, "%02d:%02d", 0, 0);
        }
    }
}
