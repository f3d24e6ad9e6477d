/*
 * Runs the no-crop job end to end. openRatioScreen feeds a pick with code 180 and opens the ratio
 * screen; the chosen ratio goes back with 171 and opens the effects screen. runJob finishes that
 * screen and hands its result, with code 181, to CropJobTest.processAndSave for
 * InstaNoCropVideoService, which returns the saved file. The tests check the saved video's shape,
 * blur and band colours, the own-image effect that goes through a fake gallery and the crop
 * screen, and the error paths for an unreadable video and a zero output size.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import app.media.MediaFileUtils;

public class NoCropJobTest extends JobTest {

    /** The no-crop pick of the video opens the ratio screen. */
    private NoCropAspectRatio openRatioScreen(File video) throws Exception {
        // Registers the path the app's copy will have, the temp folder plus the same file name,
        // since the screens open the copy.
        Host.registerVideo(video, MediaFileUtils.getTempFolderPath(main) + "/" + video.getName());
        main.onActivityResult(180, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent ratioIntent = MainActivityTest.awaitStartedActivity(main).intent;
        return Robolectric.buildActivity(NoCropAspectRatio.class, ratioIntent).setup().get();
    }

    /** From the no-crop pick of a 320x240 video through the ratio screen (1:1) to the effects screen. */
    private NoCropWithEffectActivity openEffectsScreen() throws Exception {
        // A 1-second 320x240 clip with the 1:1 ratio.
        return openEffectsScreen(TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1), R.id.ratio_square);
    }

    private NoCropWithEffectActivity openEffectsScreen(File video, int ratioOption) throws Exception {
        NoCropAspectRatio ratio = openRatioScreen(video);
        ratio.findViewById(ratioOption).performClick();
        ratio.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ratio).getResultCode());

        // The ratio screen's result goes back under 171 and the effects screen starts at once, so
        // no wait is needed.
        main.onActivityResult(171, Activity.RESULT_OK, shadowOf(ratio).getResultIntent());
        Intent effectsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NoCropWithEffectActivity effects = Robolectric.buildActivity(NoCropWithEffectActivity.class, effectsIntent).setup().get();
        // Handing over a 1x1 surface starts the preview; the idle lets its delayed setup run.
        effects.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return effects;
    }

    /** Finishes the effects screen, runs the job and returns the saved video. */
    private File runJob(NoCropWithEffectActivity effects) throws Exception {
        // The play button here ends the screen with RESULT_OK and the job settings.
        effects.findViewById(R.id.playButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(effects).getResultCode());
        return CropJobTest.processAndSave(main, 181, shadowOf(effects).getResultIntent(), InstaNoCropVideoService.class, media);
    }

    @Test
    public void fitsTheVideoIntoASquareOverItsBlurredCopy() throws Exception {
        File output = runJob(openEffectsScreen());
        String[] size = TestVideos.size(output).split("x");
        assertEquals(size[0], size[1]);
        // The top 20 rows must be over three times less sharp than the 40 middle rows; for a side
        // of 320 that is rows 0–20 against rows 140–180.
        assertTrue(TestVideos.sharpness(output, 0, 0, Integer.parseInt(size[0]), 20) * 3
                < TestVideos.sharpness(output, 0, Integer.parseInt(size[1]) / 2 - 20, Integer.parseInt(size[0]), Integer.parseInt(size[1]) / 2 + 20));
    }

    /** With the created effect, gallery images of these colours fill the first and second slot through the crop screen. */
    private void chooseOwnImages(NoCropWithEffectActivity effects, String... colors) throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        // Registers a fake gallery so the image pick has an app to resolve to; item 0 of the
        // source dialog then picks from it.
        shadowOf(effects.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        effects.findViewById(R.id.btnCreated).performClick();

        // The first colour fills slot1aLayout_, the second slotALayout.
        int[] slots = {R.id.slot1aLayout_, R.id.slotALayout};
        for (int i = 0; i < colors.length; i++) {
            effects.findViewById(slots[i]).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
            ShadowActivity.IntentForResult pick = shadowOf(effects).getNextStartedActivityForResult();
            File image = new File(folder.getRoot(), colors[i] + ".png");
            // ffmpeg writes a single 320x120 frame of solid colour, which goes into the store
            // under "Pictures/", and its content URI comes back as the pick.
            TestVideos.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=" + colors[i] + ":s=320x120", "-frames:v", "1",
                    image.getAbsolutePath());
            effects.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(media.add(image, "Pictures/", "320x120", 0)));

            ShadowActivity.IntentForResult cropping = shadowOf(effects).getNextStartedActivityForResult();
            // The crop screen is built from the intent the effects screen started; its result goes
            // back under the same request code.
            CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            crop.findViewById(R.id.crop_button).performClick();
            effects.onActivityResult(cropping.requestCode, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOwnImageFillsTheBandAboveAVideoWiderThanAWideFrame() throws Exception {
        // 320x120 is about 2.67:1, wider than 16:9 at about 1.78:1, so the fitted video leaves
        // bands above and below.
        NoCropWithEffectActivity effects = openEffectsScreen(TestVideos.make(folder.newFile("wide.mp4"), 320, 120, 1), R.id.ratio_16x9);
        chooseOwnImages(effects, "red");
        Bitmap shown = ((BitmapDrawable) ((ImageView) effects.findViewById(R.id.backgroundImageView)).getDrawable()).getBitmap();
        // Row 1 of the centre column lies in the top band and must be mostly red.
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, 1)) > 200);
    }

    @Test
    public void aVideoThePlayerCannotOpenShowsTheErrorAndClosesTheScreen() throws Exception {
        NoCropWithEffectActivity effects = openEffectsScreen();
        AlertDialog error = surfaceAgainWithUnreadableVideo(effects);
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the error must end the screen with result code 5.
        assertEquals(5, shadowOf(effects).getResultCode());
        assertTrue(effects.isFinishing());
    }

    @Test
    public void aZeroSideIsRefusedInTheOutputSizeDialog() throws Exception {
        NoCropAspectRatio ratio = openRatioScreen(TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1));
        // This option opens the output size dialog; both sides are set to 0.
        ratio.findViewById(R.id.ratio_custom_ratio_swap).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_width)).setText("0");
        ((EditText) dialog.findViewById(R.id.edit_height)).setText("0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A zero side keeps the dialog open and puts the error on the width field.
        assertTrue(dialog.isShowing());
        assertEquals("Should not be 0", String.valueOf(((EditText) dialog.findViewById(R.id.edit_width)).getError()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createdEffectFillsTheBandsWithTwoOwnImagesCroppedOnTheCropScreen() throws Exception {
        NoCropWithEffectActivity effects = openEffectsScreen();
        chooseOwnImages(effects, "red", "blue");

        File output = runJob(effects);
        String[] size = TestVideos.size(output).split("x");
        assertEquals(size[0], size[1]);
        int side = Integer.parseInt(size[0]);
        // Channel 0 of the top 10 rows must be high for the red image, and channel 2 of the bottom
        // 10 rows for the blue one.
        assertTrue(TestVideos.averageColor(output, 0, 0, side, 10)[0] > 200);
        assertTrue(TestVideos.averageColor(output, 0, side - 10, side, side)[2] > 200);
    }
}
