/*
 * Robolectric tests of the trim editor and its processing step. Each test opens
 * TrimDurationTimelineSelectionActivity through JobTest's openEditor on a clip made by TestVideos,
 * using the main, folder and media fields that JobTest provides. It then drives the timeline
 * handles, the fixed-length buttons or the settings dialog. CropJobTest's process helpers take the
 * editor's result intent through TrimVideoService, and the saved file is checked with ffprobe.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import midetix.com.videocrop.ui.VideoSeekBarView;
import midetix.com.videocrop.ui.VideoTimelineView;

public class TrimJobTest extends JobTest {

    /**
     * A gesture of exactly three events at the view's vertical middle: down at fromX, one move
     * straight to toX, then up, 10 ms apart. With no intermediate moves, the view must handle the
     * whole distance in a single step.
     */
    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void trimsTheStretchBetweenTheHandlesAndSavesIt() throws Exception {
        TrimDurationTimelineSelectionActivity trim = openEditor(main, 168,
                TestVideos.make(folder.newFile("six.mp4"), 320, 240, 6), TrimDurationTimelineSelectionActivity.class, R.id.video_view);
        VideoTimelineView timeline = trim.findViewById(R.id.video_timeline_view);
        // Worked example: a timeline 305 px wide gives track 300. Dragging the left handle from
        // x=2 to x=102 sets left progress to 1/3, and dragging the right handle from x=302 to
        // x=202 sets right progress to 2/3.
        float track = timeline.getWidth() - 5;
        drag(timeline, 2, 2 + track / 3);
        drag(timeline, track + 2, track + 2 - track / 3);
        assertEquals(1 / 3f, timeline.getLeftProgress(), 0.01);
        assertEquals(2 / 3f, timeline.getRightProgress(), 0.01);
        trim.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());

        // The 6 s clip cut between 1/3 and 2/3 should last 6 × 1/3 = 2 s, give or take 0.3 s.
        File output = CropJobTest.processAndSave(main, 174, shadowOf(trim).getResultIntent(), TrimVideoService.class, media);
        assertEquals(2.0, TestVideos.duration(output), 0.3);
        // The default "Fast" setting gives a short video x264's veryfast preset, which the encoder
        // writes into the video as subme=2.
        assertTrue(new String(Files.readAllBytes(output.toPath()), StandardCharsets.ISO_8859_1).contains(" subme=2 "));
    }

    @Test
    public void playbackGoingOnAfterTheScreenCameBackMovesTheSeekBar() throws Exception {
        TrimDurationTimelineSelectionActivity trim = openEditor(main, 168,
                TestVideos.make(folder.newFile("six.mp4"), 320, 240, 6), TrimDurationTimelineSelectionActivity.class, R.id.video_view);
        // The clip starts playing and jumps to 3000 ms, half of the 6000 ms clip, before the
        // activity is paused.
        trim.onPlayPauseVideo(null);
        ((VideoView) trim.findViewById(R.id.video_view)).seekTo(3000);
        trim.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        VideoSeekBarView seekBar = trim.findViewById(R.id.video_seekbar_view);
        // While the activity is paused, no progress has reached the seek bar yet.
        assertEquals(0f, seekBar.getProgress(), 0.01);

        trim.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // Only after resuming and idling the main looper does the bar reflect the position: 3000 /
        // 6000 = 0.5.
        assertEquals(0.5f, seekBar.getProgress(), 0.05);
    }

    @Test
    public void fixedLengthsLongerThanTheVideoAreHiddenAndAShorterOneFitsInIt() throws Exception {
        TrimDurationTimelineSelectionActivity trim = openEditor(main, 168,
                TestVideos.make(folder.newFile("six.mp4"), 320, 240, 6), TrimDurationTimelineSelectionActivity.class, R.id.video_view);
        // A 6 s clip hides the 10-second choice but keeps the 5-second one.
        assertEquals(View.GONE, trim.findViewById(R.id.duration10Seconds).getVisibility());
        assertEquals(View.VISIBLE, trim.findViewById(R.id.duration5Seconds).getVisibility());

        trim.findViewById(R.id.duration5Seconds).performClick();
        trim.findViewById(R.id.button_done).performClick();
        Intent result = shadowOf(trim).getResultIntent();
        // The -1 defaults tell a missing extra apart from a real 0. The 5-second choice is
        // expected to start at 0 and last 5 s.
        assertEquals(0f, result.getFloatExtra("trimStartPosition", -1), 0.01);
        assertEquals(5f, result.getFloatExtra("trimDuration", -1), 0.01);
    }

    /**
     * The timeout makes the test fail rather than hang if encoding or the wait never ends.
     */
    @Test(timeout = 120000)
    public void aWebmOpensAndItsStretchIsSaved() throws Exception {
        TrimDurationTimelineSelectionActivity trim = openEditor(main, 168,
                TestVideos.make(folder.newFile("six.webm"), 320, 240, 6), TrimDurationTimelineSelectionActivity.class, R.id.video_view);
        trim.findViewById(R.id.duration5Seconds).performClick();
        trim.findViewById(R.id.button_done).performClick();

        File output = CropJobTest.processAndSave(main, 174, shadowOf(trim).getResultIntent(), TrimVideoService.class, media);
        // The 5-second choice should give a 5 s output, within 0.3 s.
        assertEquals(5.0, TestVideos.duration(output), 0.3);
    }

    @Test
    public void aBitrateThatFfmpegRefusesEndsInTheTrimErrorDialogWithNothingSaved() throws Exception {
        TrimDurationTimelineSelectionActivity trim = openEditor(main, 168,
                TestVideos.make(folder.newFile("four.mp4"), 240, 160, 4), TrimDurationTimelineSelectionActivity.class, R.id.video_view);
        trim.findViewById(R.id.button_settings).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        EditText bitrate = settings.findViewById(R.id.bit_rate);
        // The test waits until the dialog has filled the bitrate field. This ensures the typed
        // value below is not overwritten by that later fill.
        assertTrue(Host.await(() -> bitrate.getText().length() > 0));
        bitrate.setText("99999999999");
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        trim.findViewById(R.id.button_done).performClick();

        ActivityController<VideoProcessingActivity> processing = CropJobTest.process(main, 174, shadowOf(trim).getResultIntent(),
                TrimVideoService.class);
        String error = main.getString(R.string.videoErrorEditing);
        // Each poll cycles the processing activity through pause and resume before checking the
        // latest dialog. String.valueOf turns a missing dialog message into "null", which never
        // equals the error text.
        assertTrue(Host.await(() -> {
            processing.pause().resume();
            return error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the error dialog finishes the processing activity, and no video reaches the
        // media store.
        assertTrue(processing.get().isFinishing());
        assertNull(media.savedVideo());
    }
}
