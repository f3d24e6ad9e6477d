/*
 * Robolectric tests of the blur feature, run end to end. Each test starts from the main screen's
 * pick of a generated 320x240 video and opens the blur screen on the copy. It marks an area on the
 * overlay and hands the result to CropJobTest.processAndSave, which runs BlurVideoService and
 * returns the saved file. Blurring is then checked by comparing TestVideos.sharpness of regions
 * inside and outside the area. Other tests cover the effect chooser, the orientation chooser and
 * the player error dialog.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import app.resources.VideoInfo;

public class BlurJobTest extends JobTest {

    /** Picks a 320x240 video for the edit-video option and opens the blur screen on it. */
    private BlurAreaSelectionWithPreviewActivity openBlurScreen() throws Exception {
        File video = TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1);
        main.onActivityResult(169, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The main screen copies the picked file and starts the editor, and the editor's intent
        // carries a VideoInfo whose name is the path of that copy.
        Intent editor = MainActivityTest.awaitStartedActivity(main).intent;
        Host.registerVideo(((VideoInfo) editor.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name);
        BlurAreaSelectionWithPreviewActivity blur = Robolectric.buildActivity(BlurAreaSelectionWithPreviewActivity.class, editor)
                .setup().get();
        // Robolectric never creates a real surface, so the callback is called by hand. Idling the
        // main looper for one second then lets the player work it posts run.
        blur.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return blur;
    }

    /** Marks the area 160x120 at 80,60 of the video, finishes the screen and runs the job. */
    private File blurArea(BlurAreaSelectionWithPreviewActivity blur) throws Exception {
        View preview = blur.findViewById(R.id.textureView);
        // Converts video pixels to preview pixels. With a preview 640 wide the scale is 2, so the
        // area becomes 160,120 to 480,360.
        float scale = preview.getWidth() / 320f;
        Rect area = new Rect(Math.round(80 * scale), Math.round(60 * scale), Math.round(240 * scale), Math.round(180 * scale));
        // The overlay window includes the preview's offset, so the preview's left and top are
        // added after scaling.
        area.offset(preview.getLeft(), preview.getTop());
        ((CropOverlayView) blur.findViewById(R.id.preview_crop_area)).setSelectedCropWindow(area);
        blur.findViewById(R.id.toolBarBtDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(blur).getResultCode());

        // The blur result goes to the main screen under the same request code as a crop result,
        // 173.
        File output = CropJobTest.processAndSave(main, 173, shadowOf(blur).getResultIntent(), BlurVideoService.class, media);
        // Blurring must keep the frame size, unlike cropping.
        assertEquals("320x240", TestVideos.size(output));
        return output;
    }

    @Test
    public void blursAroundTheMarkedArea() throws Exception {
        File output = blurArea(openBlurScreen());
        // The region 100,80 to 220,160 lies inside the marked area 80,60 to 240,180, and the strip
        // 0,0 to 320,50 lies outside it. By default the inside stays more than three times
        // sharper.
        assertTrue(TestVideos.sharpness(output, 100, 80, 220, 160) > 3 * TestVideos.sharpness(output, 0, 0, 320, 50));
    }

    @Test
    public void blursInsideTheMarkedArea() throws Exception {
        BlurAreaSelectionWithPreviewActivity blur = openBlurScreen();
        // This toggle reverses the blur, so the sharpness comparison below is the reverse of the
        // test above.
        blur.findViewById(R.id.blur_type).performClick();
        File output = blurArea(blur);
        assertTrue(TestVideos.sharpness(output, 0, 0, 320, 50) > 3 * TestVideos.sharpness(output, 100, 80, 220, 160));
    }

    @Test
    public void effectChosenInTheEffectDialogIsLaidOverTheVideo() throws Exception {
        BlurAreaSelectionWithPreviewActivity blur = openBlurScreen();
        blur.findViewById(R.id.BS_BLUR_TYPE).performClick();
        // The effect dialog is started for a result. Robolectric does not deliver results between
        // separately built activities, so the request is taken here and answered by hand below.
        ShadowActivity.IntentForResult chooser = shadowOf(blur).getNextStartedActivityForResult();
        NoCropChooseEffectDialog effects = Robolectric.buildActivity(NoCropChooseEffectDialog.class, chooser.intent).setup().get();
        RecyclerView list = effects.findViewById(R.id.effectsRecyclerView);
        // Picks the first effect in the list, which finishes the dialog with its result.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        blur.onActivityResult(chooser.requestCode, shadowOf(effects).getResultCode(), shadowOf(effects).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        File output = blurArea(blur);
        // The centre columns 100 to 220 must stay more than three times sharper than the left
        // strip 0 to 40, where the effect covers the video.
        assertTrue(TestVideos.sharpness(output, 100, 0, 220, 240) > 3 * TestVideos.sharpness(output, 0, 0, 40, 240));
    }

    @Test
    public void aVideoThePlayerCannotOpenShowsTheErrorAndClosesTheScreen() throws Exception {
        BlurAreaSelectionWithPreviewActivity blur = openBlurScreen();
        AlertDialog error = surfaceAgainWithUnreadableVideo(blur);
        assertEquals(blur.getString(R.string.mediaplayer_error_occurred), String.valueOf(shadowOf(error).getMessage()));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, shadowOf(blur).getResultCode());
        assertTrue(blur.isFinishing());
    }

    @Test
    public void orientationChooserReturnsTheChosenWayAndTheAskingOption() {
        // The asking option's id goes in as selectedEffect and must come back unchanged next to
        // the chosen orientation.
        Intent ask = new Intent(main, SelectBlurEffectOrientationActivity.class)
                .putExtra("selectedEffect", R.id.BS_BLUR_TYPE).putExtra("selected_orientation", R.id.Portrait);
        SelectBlurEffectOrientationActivity chooser = Robolectric.buildActivity(SelectBlurEffectOrientationActivity.class, ask)
                .setup().get();
        chooser.findViewById(R.id.ReverseLandscape).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(R.id.ReverseLandscape, shadowOf(chooser).getResultIntent().getIntExtra("selected_orientation", 0));
        assertEquals(R.id.BS_BLUR_TYPE, shadowOf(chooser).getResultIntent().getIntExtra("selectedEffect", 0));
    }
}
