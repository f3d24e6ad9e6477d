/*
 * Robolectric tests of the crop flow and the processing screen it leads to. cropThroughTheScreens,
 * process, processAndSave and awaitDone are static so other job tests can reuse them to hand an
 * editor's result to the main screen. Those helpers build the VideoProcessingActivity that the
 * main screen starts, run the requested service, and poll the progress bar until it reaches 100.
 * The tests check output sizes with TestVideos.size, then cover cancelling, continuing to trim, a
 * failing job's log and the preview's rotation handling.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.io.File;

import app.media.FFmpegHelper;
import app.media.MediaFileUtils;
import app.resources.VideoInfo;

public class CropJobTest extends JobTest {

    /** From the main screen's pick to the processing screen, with the service started. */
    static ActivityController<VideoProcessingActivity> cropThroughTheScreens(MainActivity main, File video, Rect window)
            throws Exception {
        // Request code 167 opens the crop editor, whose preview is the VideoView checked for
        // layout.
        CropAreaSelectionWithPreviewActivity crop = openEditor(main, 167, video, CropAreaSelectionWithPreviewActivity.class, R.id.previewVideoView);
        VideoView preview = crop.findViewById(R.id.previewVideoView);
        // The window is given in preview coordinates and moved by the preview's offset in place,
        // so the caller's Rect is changed.
        window.offset(preview.getLeft(), preview.getTop());
        ((CropOverlayView) crop.findViewById(R.id.imageCropOverlay)).setSelectedCropWindow(window);
        crop.findViewById(R.id.crop_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Request code 173 carries the crop editor's result, and the main screen then starts
        // processing under 176, as asserted below.
        main.onActivityResult(173, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        ShadowActivity.IntentForResult processing = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(176, processing.requestCode);
        ActivityController<VideoProcessingActivity> controller =
                Robolectric.buildActivity(VideoProcessingActivity.class, processing.intent).setup();
        // Services are not started by Robolectric on their own, so the one the processing screen
        // asked for is run here.
        Host.runStartedService(CropVideoService.class);
        return controller;
    }

    /** Hands an editor's result to the main screen and runs the job it starts; returns the processing screen. */
    static ActivityController<VideoProcessingActivity> process(MainActivity main, int requestCode, Intent result,
                                                               Class<? extends Service> service) {
        main.onActivityResult(requestCode, Activity.RESULT_OK, result);
        ActivityController<VideoProcessingActivity> controller = Robolectric.buildActivity(VideoProcessingActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        Host.runStartedService(service);
        return controller;
    }

    /** The same, waiting for the job to end; returns the saved video. */
    static File processAndSave(MainActivity main, int requestCode, Intent result, Class<? extends Service> service,
                               FakeMediaStore media) throws Exception {
        assertTrue(awaitDone(process(main, requestCode, result, service)));
        return media.savedVideo();
    }

    static boolean awaitDone(ActivityController<VideoProcessingActivity> controller) throws InterruptedException {
        return Host.await(() -> {
            // Each poll pauses and resumes the screen before reading the bar. Progress of 100 or
            // more counts as done.
            controller.pause().resume();
            return ((ProgressBar) controller.get().findViewById(R.id.loadingSpinner)).getProgress() >= 100;
        });
    }

    @Test
    public void cropsTheChosenWindowAndSavesItInMovies() throws Exception {
        File video = TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 2);

        // The window 40,30 to 200,150 is 160 by 120, so the saved video must be 160x120.
        ActivityController<VideoProcessingActivity> processing = cropThroughTheScreens(main, video, new Rect(40, 30, 200, 150));

        assertTrue(awaitDone(processing));
        VideoProcessingActivity screen = processing.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonClose).getVisibility());
        assertNotNull(screen.getIntent().getStringExtra("exportFile"));
        assertEquals("160x120", TestVideos.size(media.savedVideo()));

        // Turned, the finished screen stays finished, with no progress cover over it.
        processing.recreate();
        // framevideotrim is the cover the cancel test taps while a job runs. After a recreate of a
        // finished job it must stay hidden.
        assertEquals(View.GONE, processing.get().findViewById(R.id.framevideotrim).getVisibility());
    }

    @Test
    public void chosenRatioShowsTheSizeThatIsSaved() throws Exception {
        CropAreaSelectionWithPreviewActivity crop = openEditor(main, 167, TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1),
                CropAreaSelectionWithPreviewActivity.class, R.id.previewVideoView);

        // The label is read before cropping. It must equal "Crop: " plus the saved size written as
        // "W x H".
        crop.findViewById(R.id.s_2_by_1).performClick();
        String label = ((TextView) crop.findViewById(R.id.cropInfo)).getText().toString();
        crop.findViewById(R.id.crop_button).performClick();

        File saved = processAndSave(main, 173, shadowOf(crop).getResultIntent(), CropVideoService.class, media);
        assertEquals("Crop: " + TestVideos.size(saved).replace("x", " x "), label);
    }

    @Test
    public void aQuarterTurnedVideoShowsItsCropSizeInTheFrameAsStored() throws Exception {
        File turned = folder.newFile("turned.mp4");
        // Stream copy only adds a 90-degree rotate tag, so the stored frame stays 320x240 while
        // the video plays upright.
        TestVideos.run("ffmpeg", "-y", "-v", "error", "-i", TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1).getAbsolutePath(),
                "-c", "copy", "-metadata:s:v:0", "rotate=90", turned.getAbsolutePath());
        CropAreaSelectionWithPreviewActivity crop = openEditor(main, 167, turned, CropAreaSelectionWithPreviewActivity.class, R.id.previewVideoView);

        crop.findViewById(R.id.s_2_by_1).performClick();
        String label = ((TextView) crop.findViewById(R.id.cropInfo)).getText().toString();
        crop.findViewById(R.id.crop_button).performClick();

        // The saved video is upright, so the turn puts its height across the stored frame.
        File saved = processAndSave(main, 173, shadowOf(crop).getResultIntent(), CropVideoService.class, media);
        // "Crop: W x H" split on spaces puts W at index 1. That first number must match the saved
        // video's height within 1 pixel.
        assertEquals(Integer.parseInt(TestVideos.size(saved).split("x")[1]), Integer.parseInt(label.split(" ")[1]), 1);
    }

    @Test
    public void qualityDialogShowsTheVideosBitrate() throws Exception {
        CropAreaSelectionWithPreviewActivity crop = openEditor(main, 167, TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1),
                CropAreaSelectionWithPreviewActivity.class, R.id.previewVideoView);

        crop.findViewById(R.id.quality_button).performClick();
        EditText bitrate = ShadowDialog.getLatestDialog().findViewById(R.id.bitrate_et);

        // The bitrate field fills in after the dialog opens, so the test waits for text before
        // parsing it.
        assertTrue(Host.await(() -> bitrate.getText().length() > 0));
        assertTrue(Float.parseFloat(bitrate.getText().toString()) > 0);
    }

    @Test
    public void cancelStopsFfmpegAndLeavesNoOutput() throws Exception {
        // The Slow preset on a 30-second 640x480 video keeps ffmpeg running long enough for the
        // cancel to land mid-job.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.preset_key), "Slow").commit();
        File video = TestVideos.make(folder.newFile("long.mp4"), 640, 480, 30);
        ActivityController<VideoProcessingActivity> processing = cropThroughTheScreens(main, video, new Rect(0, 0, 320, 240));
        VideoProcessingActivity screen = processing.get();
        assertTrue(Host.await(() -> {
            processing.pause().resume();
            // Waiting for progress above 0 makes sure a session is running before the cancel.
            return ((ProgressBar) screen.findViewById(R.id.loadingSpinner)).getProgress() > 0;
        }));

        // Tapping the progress cover asks whether to keep the result, and "don't save" cancels the
        // job.
        screen.findViewById(R.id.framevideotrim).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dont_save_btn).performClick();

        assertTrue(screen.isFinishing());
        // The cancelled session needs time to end. Once it has a return code, it must not count as
        // successful.
        assertTrue(Host.await(() -> FFmpegKitConfig.getLastSession().getReturnCode() != null));
        assertFalse(FFmpegHelper.isLastSessionSuccessful());
        File[] left = new File(MediaFileUtils.getFilesFolderPath(main)).listFiles();
        // No partial file may remain in the app's files folder, and nothing may be saved to the
        // media store.
        assertEquals(0, left.length);
        assertNull(media.savedVideo());
    }

    @Test
    public void continueEditingCopiesTheExportAndOpensTrim() throws Exception {
        File video = TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1);
        ActivityController<VideoProcessingActivity> processing = cropThroughTheScreens(main, video, new Rect(0, 0, 160, 160));
        assertTrue(awaitDone(processing));
        VideoProcessingActivity screen = processing.get();

        // onTrim ignores its view here, so null is passed.
        screen.onTrim(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(Host.await(screen::isFinishing));
        // Result code 99 asks the main screen to continue editing. Handed back under 176, it makes
        // the main screen start the trim screen with 174 on a copy of the export.
        assertEquals(99, shadowOf(screen).getResultCode());

        main.onActivityResult(176, 99, shadowOf(screen).getResultIntent());
        ShadowActivity.IntentForResult trim = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TrimDurationTimelineSelectionActivity.class.getName(), trim.intent.getComponent().getClassName());
        assertEquals(174, trim.requestCode);
        File copy = new File(((VideoInfo) trim.intent.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name);
        // The copy must be the 160x160 export, not the 320x240 source.
        assertEquals("160x160", TestVideos.size(copy));
    }

    @Test
    public void failedCropOffersToMailTheLogTheServiceWrote() throws Exception {
        VideoInfo small = new VideoInfo();
        small.name = TestVideos.make(folder.newFile("small.mp4"), 160, 120, 1).getAbsolutePath();
        // Processing starts directly, skipping the editors. The 640x480 window is larger than the
        // 160x120 video, so the crop fails.
        Intent intent = new Intent(main, VideoProcessingActivity.class)
                .putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", small)
                .putExtra("exportDirectory", MediaFileUtils.getFilesFolderPath(main))
                .putExtra("CropAreaXPosition", 0f).putExtra("CropAreaYPosition", 0f)
                .putExtra("CropAreaWidth", 640f).putExtra("CropAreaHeight", 480f);
        ActivityController<VideoProcessingActivity> processing = Robolectric.buildActivity(VideoProcessingActivity.class, intent).setup();
        Host.runStartedService(CropVideoService.class);

        assertTrue(Host.await(() -> {
            processing.pause().resume();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        }));
        assertEquals(main.getString(R.string.gather_info_maybe_wrong), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The mail intent comes wrapped in a chooser, with the log attached through the app's
        // content provider.
        Intent chooser = shadowOf(processing.get()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(log.toString().startsWith("content://midetix.com.videocrop.provider/"));
        // The service must have written a non-empty log file to the app's external files folder.
        assertTrue(new File(main.getExternalFilesDir(null), "video_crop.log").length() > 0);
    }

    @Test
    public void aRatioTooLargeForANumberIsRefusedInItsDialog() throws Exception {
        CropAreaSelectionWithPreviewActivity crop = openEditor(main, 167, TestVideos.make(folder.newFile("clip.mp4"), 320, 240, 1),
                CropAreaSelectionWithPreviewActivity.class, R.id.previewVideoView);
        crop.findViewById(R.id.custom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText width = dialog.findViewById(R.id.width_et);
        // 99999999999 is larger than any int, so it cannot be read as a number. The dialog stays
        // open with an error on the width field.
        width.setText("99999999999");
        ((EditText) dialog.findViewById(R.id.height_et)).setText("9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Should not be 0", String.valueOf(width.getError()));
    }

    @Test
    public void aHalfTurnedVideoKeepsItsShapeInThePreview() throws Exception {
        File video = TestVideos.make(folder.newFile("turned.mp4"), 320, 240, 1);
        Host.registerVideo(video.getAbsolutePath());
        // The retriever is told the video is rotated 180 degrees, so only the preview's measuring
        // is tested.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "180");
        FullScreenVideoView preview = new FullScreenVideoView(main, null);
        preview.setVideoURI(Uri.fromFile(video));
        preview.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        assertEquals(640, preview.getMeasuredWidth());
        // A half turn keeps the 4:3 shape, so a 640 by 640 exact spec gives 640 by 640 * 240 / 320
        // = 480.
        assertEquals(480, preview.getMeasuredHeight());
    }

    @Test
    public void aResultWithNoSavedVideoToReplaceIsKept() throws Exception {
        File result = TestVideos.make(folder.newFile("result.mp4"), 160, 120, 1);
        // No saved video exists under this name, so there is nothing to replace and the source
        // file must stay.
        MediaFileUtils.overwriteFileInMoviesFolder(main, result, "never-saved.mp4");
        assertTrue(result.exists());
    }
}
