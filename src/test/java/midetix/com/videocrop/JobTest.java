/*
 * Gives every job test the same start: a fresh FakeMediaStore and a launched main screen, at a
 * 320x640 dp size with ShadowHostActivity. openEditor feeds a picked video to the main screen,
 * waits for the editor it starts, registers the copy the app made and prepares the editor's video
 * view. surfaceAgainWithUnreadableVideo makes that copy unreadable and hands the surface back,
 * returning the dialog that results.
 */
package midetix.com.videocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import app.resources.VideoInfo;

/** What every job's test starts from: the device's media store and the launched main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostActivity.class, qualifiers = "w320dp-h640dp")
public abstract class JobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected FakeMediaStore media;
    protected MainActivity main;

    @Before
    public void launchApp() {
        // Installed before launch so the main screen's media queries reach the fake.
        media = FakeMediaStore.install();
        main = MainActivityTest.launch();
    }

    /** Picks the video for the request, opens the editor that the main screen starts and prepares its video view. */
    static <T extends Activity> T openEditor(MainActivity main, int requestCode, File video, Class<T> editorClass,
                                             int videoViewId) throws Exception {
        main.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent editor = MainActivityTest.awaitStartedActivity(main).intent;
        // The editor works on the app's own copy, not the picked file, so that copy is what gets
        // registered.
        String copy = ((VideoInfo) editor.getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name;
        Host.registerVideo(copy);
        T screen = Robolectric.buildActivity(editorClass, editor).setup().get();
        Host.prepare(screen.findViewById(videoViewId), copy);
        // Lets delayed main-thread work, up to one second ahead, run before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    /** The screen's surface comes back while the device's player can no longer read its video; returns the dialog it shows. */
    static <T extends Activity & TextureView.SurfaceTextureListener> AlertDialog surfaceAgainWithUnreadableVideo(T screen) {
        String video = ((VideoInfo) screen.getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO")).name;
        // Only the plain path is made to fail, so the player's next open of the copy throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video), new IOException("unreadable"));
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
