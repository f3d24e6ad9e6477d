/*
 * Exercises the gallery, player and credits screens against FakeMediaStore. setUp installs the
 * store and adds two 1-second 160x120 videos under "DCIM/", whose titles become "first" and
 * "second". The gallery tests find rows by that title and drive the share, pick, delete and rename
 * actions. rowCount and media queries then check what changed in the store. Work that finishes
 * later on the main looper is waited for with Host.await or by idling the looper.
 */
package midetix.com.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.resources.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FakeMediaStore media;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The store must be installed before the adds, and before the activity's first query.
        media = FakeMediaStore.install();
        media.add(TestVideos.make(folder.newFile("first.mp4"), 160, 120, 1), "DCIM/", "160x120", 1000);
        media.add(TestVideos.make(folder.newFile("second.mp4"), 160, 120, 1), "DCIM/", "160x120", 1000);
    }

    private VideoGalleryActivity openGallery() {
        return Robolectric.buildActivity(VideoGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoGalleryActivity.class)).setup().get();
    }

    /** The list row whose title is the given one. */
    private static View row(VideoGalleryActivity gallery, String title) {
        ListView list = gallery.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title_tv)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    private int rowCount() {
        // The base URI has no numeric id, so every row is counted.
        try (Cursor rows = media.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void listsTheVideosAndReturnsACopyOfTheTappedOne() throws Exception {
        VideoGalleryActivity gallery = openGallery();
        assertEquals(2, ((ListView) gallery.findViewById(R.id.list)).getAdapter().getCount());

        // The share starts a chooser whose wrapped intent carries the send action and the video's
        // stream.
        row(gallery, "second").findViewById(R.id.share_video_btn).performClick();
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        row(gallery, "second").findViewById(R.id.item_root).performClick();
        // The pick completes after background work, so the looper is idled until the activity
        // finishes.
        assertTrue(Host.await(gallery::isFinishing));
        // In the returned VideoInfo, path carries the title and name carries the file path of the
        // copy, which must still be a 160x120 video.
        VideoInfo picked = (VideoInfo) shadowOf(gallery).getResultIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");
        assertEquals("second", picked.path);
        assertEquals("160x120", TestVideos.size(new File(picked.name)));
    }

    @Test
    public void longPressOffersDeleteAndRenameThatChangeTheMediaStore() throws Exception {
        VideoGalleryActivity gallery = openGallery();
        View first = row(gallery, "first");
        // A long press opens a dialog, not another activity.
        first.findViewById(R.id.thumbnail_iv).performLongClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
        // Item 0 is delete, then the positive button confirms it, leaving 1 of the 2 rows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rowCount());

        row(gallery, "second").findViewById(R.id.play_button_tv).performLongClick();
        // Item 1 is rename; on the thumbnail it was delete, on the play button it is rename.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Reports request code 6892 as OK, then idles so the rename dialog that follows can be
        // fetched.
        gallery.onActivityResult(6892, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("holiday");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app keeps the extension, so "holiday" must become the display name "holiday.mp4";
        // the store update is polled because it completes later.
        assertTrue(Host.await(() -> {
            try (Cursor renamed = media.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_display_name = ?",
                    new String[]{"holiday.mp4"}, null)) {
                return renamed.getCount() == 1;
            }
        }));
    }

    @Test
    public void playerPlaysTheVideoToItsEndAndReturnsOk() throws Exception {
        File video = TestVideos.make(folder.newFile("play.mp4"), 160, 120, 1);
        // Registers the file's metadata so the shadow player can open it by path or file URI.
        Host.registerVideo(video.getAbsolutePath());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).setData(Uri.fromFile(video))).setup().get();
        VideoView view = player.findViewById(R.id.video_videoplayer);
        Host.prepare(view, video.getAbsolutePath());
        // The player starts on prepare; a touch then shows the controller, the container's second
        // child.
        assertTrue(view.isPlaying());
        player.onTouchEvent(null);
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) player.findViewById(R.id.videoSurfaceContainer)).getChildAt(1).getVisibility());

        // Completing playback must finish the player with RESULT_OK.
        shadowOf(view).getOnCompletionListener().onCompletion((MediaPlayer) null);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void creditsShowTheirTextsAndImages() throws Exception {
        TranslateActivity credits = Robolectric.buildActivity(TranslateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TranslateActivity.class)).setup().get();
        assertTrue(((TextView) credits.findViewById(2131166165)).getText().length() > 0);
        assertTrue(((TextView) credits.findViewById(2131166078)).getText().length() > 0);
        // The image loads later, so the drawable is polled rather than read once.
        assertTrue(Host.await(() -> ((ImageView) credits.findViewById(2131165590)).getDrawable() != null));
    }
}
