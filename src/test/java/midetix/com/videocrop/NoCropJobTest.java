package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import app.media.MediaFileUtils;

public class NoCropJobTest extends JobTest {

    /** From the no-crop pick through the ratio screen (1:1) to the effects screen. */
    private NoCropWithEffectActivity openEffectsScreen() throws Exception {
        File video = TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1);
        Host.registerVideo(video, MediaFileUtils.getTempFolderPath(main) + "/clip.mp4");
        main.onActivityResult(180, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent ratioIntent = MainActivityTest.awaitStartedActivity(main).intent;
        NoCropAspectRatio ratio = Robolectric.buildActivity(NoCropAspectRatio.class, ratioIntent).setup().get();
        ratio.findViewById(R.id.ratio_square).performClick();
        ratio.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ratio).getResultCode());

        main.onActivityResult(171, Activity.RESULT_OK, shadowOf(ratio).getResultIntent());
        Intent effectsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        NoCropWithEffectActivity effects = Robolectric.buildActivity(NoCropWithEffectActivity.class, effectsIntent).setup().get();
        effects.onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return effects;
    }

    /** Finishes the effects screen, runs the job and returns the saved video. */
    private File runJob(NoCropWithEffectActivity effects) throws Exception {
        effects.findViewById(R.id.playButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(effects).getResultCode());
        return CropJobTest.processAndSave(main, 181, shadowOf(effects).getResultIntent(), InstaNoCropVideoService.class, media);
    }

    @Test
    public void fitsTheVideoIntoASquareOverItsBlurredCopy() throws Exception {
        File output = runJob(openEffectsScreen());
        String[] size = TestVideos.size(output).split("x");
        assertEquals(size[0], size[1]);
        assertTrue(TestVideos.sharpness(output, 0, 0, Integer.parseInt(size[0]), 20) * 3
                < TestVideos.sharpness(output, 0, Integer.parseInt(size[1]) / 2 - 20, Integer.parseInt(size[0]), Integer.parseInt(size[1]) / 2 + 20));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createdEffectFillsTheBandsWithTwoOwnImagesCroppedOnTheCropScreen() throws Exception {
        NoCropWithEffectActivity effects = openEffectsScreen();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(effects.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        effects.findViewById(R.id.btnCreated).performClick();

        String[] colors = {"red", "blue"};
        int[] slots = {R.id.slot1aLayout_, R.id.slotALayout};
        for (int i = 0; i < 2; i++) {
            effects.findViewById(slots[i]).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
            ShadowActivity.IntentForResult pick = shadowOf(effects).getNextStartedActivityForResult();
            File image = new File(folder.getRoot(), colors[i] + ".png");
            TestVideos.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=" + colors[i] + ":s=320x120", "-frames:v", "1",
                    image.getAbsolutePath());
            effects.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(media.add(image, "Pictures/", "320x120", 0)));

            ShadowActivity.IntentForResult cropping = shadowOf(effects).getNextStartedActivityForResult();
            CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            crop.findViewById(R.id.crop_button).performClick();
            effects.onActivityResult(cropping.requestCode, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        }

        File output = runJob(effects);
        String[] size = TestVideos.size(output).split("x");
        assertEquals(size[0], size[1]);
        int side = Integer.parseInt(size[0]);
        assertTrue(TestVideos.averageColor(output, 0, 0, side, 10)[0] > 200);
        assertTrue(TestVideos.averageColor(output, 0, side - 10, side, side)[2] > 200);
    }
}
