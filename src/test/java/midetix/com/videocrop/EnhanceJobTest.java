/*
 * Robolectric tests of the enhance flow. A fresh 320x240 video is made before each test, and the
 * premium state is reset after. The enhance pick opens EnhanceVideoActivity, and the split-screen
 * editor sets values through seek bar callbacks. The editor's result is handed back by hand, and
 * the enhance result goes through CropJobTest.processAndSave under request code 175. Other tests
 * cover the free-use limit, the second value editor, resetting to neutral, the player error and
 * starting from the gallery.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.zipoapps.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import app.resources.VideoInfo;

public class EnhanceJobTest extends JobTest {
    private File video;

    @Before
    public void setUp() throws Exception {
        video = TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1);
    }

    @After
    public void tearDown() {
        // PremiumHelper is a shared instance, so a purchase set by one test would carry into the
        // next without this reset.
        PremiumHelper.getInstance().setActivePurchase(false);
    }

    /** The enhance pick opens the enhance screen on the copy, with its player prepared. */
    private EnhanceVideoActivity openEnhanceScreen() throws Exception {
        // Request code 170 is the enhance pick, and the started intent carries the copy for the
        // enhance screen.
        main.onActivityResult(170, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return openEnhanceScreen(MainActivityTest.awaitStartedActivity(main).intent);
    }

    private EnhanceVideoActivity openEnhanceScreen(Intent editor) throws Exception {
        Host.registerVideo(((VideoInfo) editor.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name);
        EnhanceVideoActivity enhance = Robolectric.buildActivity(EnhanceVideoActivity.class, editor).setup().get();
        // There is no real surface, so the callback is called by hand and the looper is idled for
        // the player's posted work.
        enhance.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return enhance;
    }

    /** Sets brightness in the split-screen editor as a user's drag would, and comes back. */
    private void chooseBrightness(EnhanceVideoActivity enhance, int progress) throws Exception {
        enhance.findViewById(R.id.trimmer_crop).performClick();
        ShadowActivity.IntentForResult editing = shadowOf(enhance).getNextStartedActivityForResult();
        EnhanceImageActivitySplitScreen editor = Robolectric.buildActivity(EnhanceImageActivitySplitScreen.class, editing.intent)
                .setup().get();
        dragBrightness(editor, progress);
        editor.findViewById(R.id.nextButton).performClick();
        // Robolectric does not pass the editor's result back on its own, so it is handed to the
        // enhance screen here.
        enhance.onActivityResult(editing.requestCode, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The editor's own preview runs of ffmpeg end before the job's run starts.
        assertTrue(Host.await(() -> FFmpegKitConfig.getLastSession() == null || FFmpegKitConfig.getLastSession().getReturnCode() != null));
    }

    private static void dragBrightness(EnhanceImageActivitySplitScreen editor, int progress) {
        editor.findViewById(R.id.brightness).performClick();
        SeekBar bar = editor.findViewById(R.id.seekBar1);
        bar.setProgress(progress);
        // setProgress alone reports fromUser as false, so the listener is called again with true,
        // then told the drag ended, as a real drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void brighterValuesMakeABrighterVideo() throws Exception {
        PremiumHelper.getInstance().setActivePurchase(true);
        EnhanceVideoActivity enhance = openEnhanceScreen();
        // Bar position 50 is neutral (brightness 0, checked in the reset test), and 56 comes out
        // as brightness 0.3 in the result.
        chooseBrightness(enhance, 56);
        enhance.findViewById(R.id.enhance_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(enhance).getResultCode());
        assertEquals(0.3f, shadowOf(enhance).getResultIntent().getFloatExtra("brightness", 0), 0.01);

        File output = CropJobTest.processAndSave(main, 175, shadowOf(enhance).getResultIntent(), EnhanceVideoService.class, media);
        double before = TestVideos.averageColor(video, 0, 0, 320, 240)[1];
        // The same entry of the average colour must rise by more than 3 after the job.
        assertTrue(TestVideos.averageColor(output, 0, 0, 320, 240)[1] > before + 3);
    }

    @Test
    public void unpaidUseBeyondTheFreeOnesOpensThePremiumOfferingAndStartsNothing() throws Exception {
        // Six earlier enhanced videos and no purchase put this use past the free ones.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("pref_key_enhanced_videos_count", 6).commit();
        EnhanceVideoActivity enhance = openEnhanceScreen();
        chooseBrightness(enhance, 56);
        enhance.findViewById(R.id.enhance_button).performClick();

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("enhance_video_activity"));
        assertFalse(enhance.isFinishing());
        // Only the offering dialog appears. The screen stays open and sets no result.
        assertNull(shadowOf(enhance).getResultIntent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void secondValueEditorShowsThePictureAndReturnsTheChosenValues() throws Exception {
        File frame = new File(folder.getRoot(), "frame.png");
        TestVideos.run("ffmpeg", "-v", "error", "-i", video.getAbsolutePath(), "-frames:v", "1", frame.getAbsolutePath());
        Intent intent = new Intent(main, EnhanceImageActivity.class).putExtra("data", frame.getAbsolutePath())
                .putExtra("contrast", 1f).putExtra("saturation", 1f).putExtra("gamma", 1f);
        EnhanceImageActivity editor = Robolectric.buildActivity(EnhanceImageActivity.class, intent).setup().get();
        assertTrue(((ImageView) editor.findViewById(R.id.fullScreenImageView)).getDrawable() != null);

        editor.findViewById(R.id.labelContrast).performClick();
        SeekBar bar = editor.findViewById(R.id.seekBar);
        // A contrast of 1 shows as 50, and moving the bar to 75 must return a contrast of 1.5
        // along with that bar position.
        assertEquals(50, bar.getProgress());
        bar.setProgress(75);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 75, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        editor.findViewById(R.id.buttonDone).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(1.5f, shadowOf(editor).getResultIntent().getFloatExtra("contrast", 0), 0.01);
        assertEquals(75, shadowOf(editor).getResultIntent().getIntExtra("contrastSeekBarProgress", 0));
    }

    @Test
    public void noneSetsTheValuesAndTheirBarsBackToNeutral() throws Exception {
        EnhanceVideoActivity enhance = openEnhanceScreen();
        enhance.findViewById(R.id.trimmer_crop).performClick();
        EnhanceImageActivitySplitScreen editor = Robolectric.buildActivity(EnhanceImageActivitySplitScreen.class,
                shadowOf(enhance).getNextStartedActivityForResult().intent).setup().get();
        dragBrightness(editor, 90);
        // "None" must put the bar back at 50 and the brightness back at 0, even after a drag to
        // 90.
        editor.findViewById(R.id.none).performClick();
        editor.findViewById(R.id.brightness).performClick();
        assertEquals(50, ((SeekBar) editor.findViewById(R.id.seekBar1)).getProgress());
        editor.findViewById(R.id.nextButton).performClick();
        assertEquals(50, shadowOf(editor).getResultIntent().getIntExtra("brightnessSeekBarProgress", 0));
        assertEquals(0f, shadowOf(editor).getResultIntent().getFloatExtra("brightness", 1), 0.01);
    }

    @Test
    public void aVideoThePlayerCannotOpenShowsTheErrorAndClosesTheScreen() throws Exception {
        EnhanceVideoActivity enhance = openEnhanceScreen();
        AlertDialog error = surfaceAgainWithUnreadableVideo(enhance);
        assertTrue(String.valueOf(shadowOf(error).getMessage()).startsWith(enhance.getString(R.string.error_compression_message)));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enhance.isFinishing());
    }

    @Test
    public void ownValuesEnhanceAnExportedVideoChosenInTheGallery() throws Exception {
        PremiumHelper.getInstance().setActivePurchase(true);
        // Two videos are stored, and only the one under Movies/Video Crop/ may be listed by the
        // gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media.add(TestVideos.make(folder.newFile("exported.mp4"), 320, 240, 1), "Movies/Video Crop/", "320x240", 1000);
        media.add(TestVideos.make(folder.newFile("camera.mp4"), 320, 240, 1), "DCIM/", "320x240", 1000);
        // Granting both permissions up front keeps the gallery from stopping to ask for them.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);

        main.pickVideoFromFolder();
        ShadowActivity.IntentForResult picking = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(172, picking.requestCode);
        VideoGalleryActivity gallery = Robolectric.buildActivity(VideoGalleryActivity.class, picking.intent).setup().get();
        ListView list = gallery.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.enhance_video_btn).performClick();
        // The enhance button's start is not immediate, so the test waits for it to be queued
        // before taking it.
        assertTrue(Host.await(() -> shadowOf(gallery).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult editing = shadowOf(gallery).getNextStartedActivityForResult();

        EnhanceVideoActivity enhance = openEnhanceScreen(editing.intent);
        chooseBrightness(enhance, 56);
        enhance.findViewById(R.id.enhance_button).performClick();
        // The enhance result goes from the gallery back to the main screen as request 172. The
        // main screen must start processing with the enhance flag and the brightness chosen.
        gallery.onActivityResult(editing.requestCode, shadowOf(enhance).getResultCode(), shadowOf(enhance).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

        main.onActivityResult(172, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        Intent processing = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VideoProcessingActivity.class.getName(), processing.getComponent().getClassName());
        assertTrue(processing.getBooleanExtra("enhance", false));
        assertEquals(0.3f, processing.getFloatExtra("brightness", 0), 0.01);
    }
}
